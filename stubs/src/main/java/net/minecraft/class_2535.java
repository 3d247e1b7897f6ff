// Stand-in for Minecraft's ClientConnection (intermediary class_2535): not the game; the link to a stand-in
// server, with the payload channels that the server has declared.
package net.minecraft;

import java.util.Set;
import standin.GameServer;

public class class_2535 {
    public final GameServer server;
    public Set<class_2960> channels = Set.of();

    class_2535(GameServer server) {
        this.server = server;
    }
}
