// Stand-in for a Minecraft game server (with or without the GarreRa server plugin): not a server. It declares
// its payload channels, keeps the client-state JSON it receives, sends Discord settings and kicks.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.class_9129;

public final class GameServer {
    public static final class_2960 CLIENT_STATE = class_2960.method_60655("garrera", "client_state");
    public static final class_2960 DISCORD_RPC = class_2960.method_60655("garrera", "discord_rpc");

    public final class_642 info;
    public final boolean garrera;
    public final boolean singleplayer;
    public final List<String> received = new CopyOnWriteArrayList<>();
    public int online = 1;
    public int ping = 42;

    private GameServer(String name, String address, boolean garrera, boolean singleplayer) {
        this.info = new class_642(name, address);
        this.garrera = garrera;
        this.singleplayer = singleplayer;
    }

    /** A multiplayer server; with garrera, it runs the GarreRa plugin and takes its channels. */
    public static GameServer multiplayer(String name, String address, boolean garrera) {
        return new GameServer(name, address, garrera, false);
    }

    /** The integrated server of a singleplayer world. */
    public static GameServer singleplayer() {
        return new GameServer("Singleplayer", "localhost", false, true);
    }

    public Set<class_2960> channels() {
        return garrera ? Set.of(CLIENT_STATE, DISCORD_RPC) : Set.of();
    }

    public void receive(class_2960 channel, class_2540 buf) {
        if (channel.equals(CLIENT_STATE)) {
            String json = buf.method_19772();
            received.add(json);
            System.out.println("[server] received " + json);
        }
    }

    /** Sends a garrera:discord_rpc payload (settings JSON) to the client. */
    public void sendDiscordSettings(String json) {
        class_9129 buf = new class_9129();
        buf.method_52983(json.getBytes(StandardCharsets.UTF_8));
        ClientPlayNetworking.receive(DISCORD_RPC, buf);
    }

    public void kick(String reason) {
        class_310.instance().disconnect(class_2561.method_43470(reason));
    }
}
