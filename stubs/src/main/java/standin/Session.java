// The stand-in game's short session: not the game. Starts the stand-in GitHub releases API and the stand-in
// Discord, then plays: title screen, a GarreRa server, its Discord settings, a pack change confirmed with
// Done, freecam on and off, a kick saying the server requires GarreRa, stop. Screens go to <gameDir>/screens.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_5375;

public final class Session {
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args[0]).toAbsolutePath();
        Files.writeString(gameDir.resolve("options.txt"), "lang:en_us\nresourcePacks:[\"vanilla\",\"fabric\",\"file/dark-menus\"]\n");
        for (String pack : new String[] {"dark-menus", "clear-water"}) {
            Files.createDirectories(gameDir.resolve("resourcepacks/" + pack));
            Files.writeString(gameDir.resolve("resourcepacks/" + pack + "/pack.mcmeta"), "{\"pack\":{\"pack_format\":46,\"description\":\"The " + pack + " pack\"}}");
        }
        Path releases = Files.writeString(gameDir.resolve("releases.json"), "[{\"tag_name\":\"GarreRa-Mod-v1.2.0\"},"
                + "{\"tag_name\":\"GarreRa-Plugin-v3.0.0\"},{\"tag_name\":\"GarreRa-Mod-v9.0.0\",\"prerelease\":true}]");
        Path screens = gameDir.resolve("screens");

        try (GitHubStandIn github = new GitHubStandIn(releases); DiscordStandIn discord = new DiscordStandIn(Path.of(System.getenv("XDG_RUNTIME_DIR")))) {
            System.setProperty("garrera.github.api", github.url());
            class_310 client = class_310.start(gameDir, "Steve");
            for (int i = 0; i < 100 && client.field_1755 instanceof class_442; i++) {
                client.tick();
                Thread.sleep(50);
            }
            System.out.println("[game] screen: " + client.drawScreen(screens.resolve("1-update.png")));
            client.field_1755.press("Continue Without Update");

            GameServer server = GameServer.multiplayer("GarreRa Test Server", "play.example.org:25565", true);
            server.online = 3;
            client.join(server);
            client.ticks(3);
            server.sendDiscordSettings("{\"enabled\":true,\"applicationId\":\"1300000000000000001\",\"details\":\"On {server_name} with {online} players\","
                    + "\"state\":\"{xyz} | {health} HP\",\"largeImageKey\":\"garrera\",\"activityType\":\"playing\"}");
            client.ticks(3);

            client.method_1507(new class_5375(null));
            client.ticks(2);
            Thread.sleep(50);
            ((class_5375) client.field_1755).select("file/clear-water", true);
            client.field_1755.press("Done");
            client.ticks(5);

            class_1297 camera = new class_1297("camera", UUID.randomUUID());
            camera.moveTo(20.5, 80, -3.25, 135, 30);
            client.setCamera(camera);
            client.ticks(2);
            client.setCamera(null);
            client.ticks(2);

            server.kick("This server requires GarreRa: https://example.org/garrera.jar");
            client.ticks(2);
            System.out.println("[game] screen: " + client.drawScreen(screens.resolve("2-missing-mod.png")));
            client.method_1592();
            Thread.sleep(200);
            System.out.println("[game] stopped; the server received " + server.received.size() + " messages, Discord " + discord.activities.size() + " activities");
        }
    }
}
