// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): not the game; the play
// connection with the server's player list.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import standin.GameServer;

public class class_634 {
    private final class_2535 connection;
    private final List<class_640> players = new ArrayList<>();

    class_634(GameServer server, UUID player) {
        this.connection = new class_2535(server);
        players.add(new class_640(player, server.ping));
        // Extra entries get random UUIDs, unlike Minecraft, which fills the list from server
        // packets.
        for (int i = 1; i < server.online; i++) {
            players.add(new class_640(UUID.randomUUID(), server.ping));
        }
    }

    public class_2535 method_48296() {
        return connection;
    }

    public Collection<class_640> method_45732() {
        return players;
    }

    public class_640 method_2871(UUID uuid) {
        return players.stream().filter(entry -> entry.uuid().equals(uuid)).findFirst().orElse(null);
    }
}
