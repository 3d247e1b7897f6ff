/*
 * Runs the mod inside the scripted class_310 client against DiscordStandIn, GitHubStandIn and
 * GameServer, then asserts on what each one received or drew. Each test writes options.txt and
 * releases.json into a fresh temporary game folder, starts the client through start, and drives it
 * with ticks, joins, button presses and kicks. Presence arrives over several ticks, so presence
 * checks poll through awaitPresence. The client, GitHub and Discord objects are per-test state:
 * startDiscord and start set them up, and stop tears them down.
 */
package com.garrera.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_419;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_5375;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordStandIn;
import standin.GameServer;
import standin.GitHubStandIn;

/** Each job of the mod, run through the stand-in game, which loads the mod from its fabric.mod.json. */
class GarreRaClientTest {
    /**
     * Enables a.zip next to the vanilla and fabric packs; the join and pack tests expect only
     * a.zip in enabledResourcePacks, so those two are not reported.
     */
    private static final String ENGLISH_WITH_PACK_A = "lang:en_us\nresourcePacks:[\"vanilla\",\"fabric\",\"file/a.zip\"]\n";

    /**
     * A fresh folder per test, so options.txt, releases.json, mods, packs and the
     * .garrera-rpc-cache.json file never carry over between tests.
     */
    @TempDir
    Path gameDir;
    private DiscordStandIn discord;
    private GitHubStandIn github;
    private class_310 client;

    @BeforeEach
    void startDiscord() throws IOException {
        // XDG_RUNTIME_DIR must be set, because Path.of(null) throws NullPointerException and every
        // test would fail in setup. Discord is made once per test and outlives restarts done by
        // start.
        discord = new DiscordStandIn(Path.of(System.getenv("XDG_RUNTIME_DIR")));
    }

    @AfterEach
    void stop() throws IOException {
        // The game stops before Discord closes because stopping sends one last clearing activity;
        // method_1592 does nothing if the test already stopped the game.
        client.method_1592();
        github.close();
        discord.close();
    }

    private void start(String options, String releases) throws IOException {
        // A second start in one test first stops the old client and its GitHub server, as
        // newerReleaseReplacesTheTitleScreenOnce does when it switches language.
        if (client != null) {
            client.method_1592();
            github.close();
        }
        // Written before class_310.start, whose constructor reads options.txt and applies its pack
        // list at once.
        Files.writeString(gameDir.resolve("options.txt"), options);
        github = new GitHubStandIn(Files.writeString(gameDir.resolve("releases.json"), releases));
        // The mod's release check reads this property, so it must point at the new GitHub server
        // before the game starts; Files.writeString returns the path it wrote, which GitHubStandIn
        // is given.
        System.setProperty("garrera.github.api", github.url());
        client = class_310.start(gameDir, "Steve");
    }

    /**
     * Ticks up to 300 times with 10 ms pauses, at least three seconds, and returns the first
     * latest activity that passes expected; a null latest activity, meaning the presence was
     * cleared, never matches.
     */
    private JsonObject awaitPresence(Predicate<JsonObject> expected) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            client.tick();
            JsonObject activity = discord.lastActivity();
            if (activity != null && expected.test(activity)) {
                return activity;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Discord was not sent the expected activity; last: " + discord.lastActivity());
    }

    private static Predicate<JsonObject> details(String details) {
        // has is checked first because get on a missing key gives null, and getAsString would then
        // throw.
        return activity -> activity.has("details") && activity.get("details").getAsString().equals(details);
    }

    private List<JsonObject> received(GameServer server) {
        // getAsJsonObject throws if the server received anything but a JSON object.
        return server.received.stream().map(json -> JsonParser.parseString(json).getAsJsonObject()).toList();
    }

    private static byte[] jar(String fabricModJson, String nestedName, byte[] nested) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is closed by try-with-resources before toByteArray, because the archive's
        // central directory is only written on close.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(fabricModJson.getBytes(StandardCharsets.UTF_8));
            if (nested != null) {
                zip.putNextEntry(new ZipEntry(nestedName));
                zip.write(nested);
            }
        }
        return bytes.toByteArray();
    }

    private void installModsAndPacks() throws IOException {
        Files.createDirectories(gameDir.resolve("mods"));
        // The report expects alpha before zeta, so the mod list is ordered by id whatever order
        // the folder lists the files in.
        Files.write(gameDir.resolve("mods/zeta.jar"), jar("{\"id\":\"zeta\",\"version\":\"3.0.1\"}", null, null));
        byte[] inner = jar("{\"id\":\"inner-lib\",\"version\":\"0.1\"}", null, null);
        // alpha nests inner-lib under META-INF/jars and names it in jars; the join report leaves
        // inner-lib out and lists only top-level mods.
        Files.write(gameDir.resolve("mods/alpha.jar"), jar("{\"id\":\"alpha\",\"version\":\"1.4.0\",\"jars\":[{\"file\":\"META-INF/jars/inner.jar\"}]}",
                "META-INF/jars/inner.jar", inner));
        // Pack b is a folder and a.zip is an archive, so descriptions are read from both pack
        // forms.
        Files.createDirectories(gameDir.resolve("resourcepacks/b"));
        Files.writeString(gameDir.resolve("resourcepacks/b/pack.mcmeta"), "{\"pack\":{\"pack_format\":46,\"description\":\"Second\"}}");
        try (OutputStream out = Files.newOutputStream(gameDir.resolve("resourcepacks/a.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            // The § code before First does not appear in the report, which reads a.zip (First).
            zip.write("{\"pack\":{\"pack_format\":46,\"description\":\"\u00a7eFirst\"}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void joinReportsPlayerTopLevelModsAndPacksOnceToGarreRaServersOnly() throws Exception {
        installModsAndPacks();
        start(ENGLISH_WITH_PACK_A, "[]");
        // A server built with false receives nothing after five ticks, unlike the one built with
        // true below.
        GameServer plain = GameServer.multiplayer("Plain", "plain.example.org", false);
        client.join(plain);
        client.ticks(5);
        assertEquals(List.of(), plain.received);

        GameServer server = GameServer.multiplayer("GarreRa", "play.example.org", true);
        client.join(server);
        // class_310.tick copies the server's channels onto the connection at its start, so
        // straight after join the channel set is empty and nothing can be sent yet.
        assertEquals(List.of(), server.received, "the channel is not declared yet");
        client.ticks(5);

        List<JsonObject> messages = received(server);
        // Five ticks send exactly one message, so the join is reported once rather than on every
        // tick.
        assertEquals(1, messages.size());
        JsonObject join = messages.get(0);
        assertEquals("join", join.get("eventType").getAsString());
        // class_310.join derives the UUID from the name, so it matches the player's own
        // method_5845 string.
        assertEquals(client.field_1724.method_5845(), join.get("playerUuid").getAsString());
        assertEquals("Steve", join.get("playerName").getAsString());
        assertEquals("1.21.4", join.get("gameVersion").getAsString());
        assertEquals("[{\"id\":\"alpha\",\"version\":\"1.4.0\"},{\"id\":\"zeta\",\"version\":\"3.0.1\"}]", join.get("mods").toString());
        assertEquals("[\"a.zip (First)\"]", join.get("enabledResourcePacks").toString());
        assertEquals("[\"b (Second)\"]", join.get("disabledResourcePacks").toString());
        // With the camera on the player, no freecam fields are added.
        assertFalse(join.has("freecamActive"));
    }

    @Test
    void packChangeIsReportedOnlyWhenDoneChangedThePacks() throws Exception {
        installModsAndPacks();
        start(ENGLISH_WITH_PACK_A, "[]");
        GameServer server = GameServer.multiplayer("GarreRa", "play.example.org", true);
        client.join(server);
        client.ticks(2);

        // Selecting b and then pressing Cancel, and pressing Done with nothing selected, both
        // leave the pack list as it was.
        usePackScreen("file/b", "Cancel");
        usePackScreen(null, "Done");
        assertEquals(1, server.received.size(), "Cancel, or Done with no change, reports nothing");
        // Only this Done changes the packs; the second message lists a.zip then b as enabled and
        // none as disabled.
        usePackScreen("file/b", "Done");

        List<JsonObject> messages = received(server);
        assertEquals(2, messages.size());
        JsonObject changed = messages.get(1);
        assertEquals("resource_packs_changed", changed.get("eventType").getAsString());
        assertEquals("[\"a.zip (First)\",\"b (Second)\"]", changed.get("enabledResourcePacks").toString());
        assertEquals("[]", changed.get("disabledResourcePacks").toString());
    }

    /**
     * Opens the screen, optionally marks one pack enabled, then presses the named button and ticks
     * five times so that any report can go out.
     */
    private void usePackScreen(String packToEnable, String button) throws InterruptedException {
        client.method_1507(new class_5375(null));
        client.ticks(2);
        Thread.sleep(50);
        if (packToEnable != null) {
            ((class_5375) client.field_1755).select(packToEnable, true);
        }
        client.field_1755.press(button);
        client.ticks(5);
    }

    @Test
    void freecamIsReportedWhileTheCameraIsAwayExceptForSpectators() throws Exception {
        start(ENGLISH_WITH_PACK_A, "[]");
        GameServer server = GameServer.multiplayer("GarreRa", "play.example.org", true);
        client.join(server);
        client.ticks(2);
        class_1297 camera = new class_1297("camera", UUID.randomUUID());
        // These values are exact in binary (1.5, -2.25, and the floats 45 and -10), so the
        // asserted doubles match exactly after float widening and JSON.
        camera.moveTo(1.5, 70, -2.25, 45, -10);

        // Two ticks with the camera away give freecam_started and then one freecam_position;
        // switching back gives freecam_stopped.
        client.setCamera(camera);
        client.ticks(2);
        client.setCamera(null);
        client.ticks(2);
        // A spectator with the camera away sends nothing more, so the list ends at
        // freecam_stopped.
        client.field_1724.gameMode = "spectator";
        client.setCamera(camera);
        client.ticks(2);

        List<JsonObject> messages = received(server);
        assertEquals(List.of("join", "freecam_started", "freecam_position", "freecam_stopped"),
                messages.stream().map(message -> message.get("eventType").getAsString()).toList());
        JsonObject started = messages.get(1);
        assertTrue(started.get("freecamActive").getAsBoolean());
        assertEquals(List.of(1.5, 70.0, -2.25, 45.0, -10.0), List.of(started.get("freecamX").getAsDouble(), started.get("freecamY").getAsDouble(),
                started.get("freecamZ").getAsDouble(), started.get("freecamYaw").getAsDouble(), started.get("freecamPitch").getAsDouble()));
        assertFalse(messages.get(3).get("freecamActive").getAsBoolean());
        // freecam_stopped carries freecamActive false and no coordinates.
        assertFalse(messages.get(3).has("freecamX"));
    }

    @Test
    void serverSettingsDrivePresenceAndAreCached() throws Exception {
        start(ENGLISH_WITH_PACK_A, "[]");
        // The port stays in {server_address}, as the expected state shows.
        GameServer server = GameServer.multiplayer("GarreRa Test", "play.example.org:25570", true);
        server.online = 3;
        client.join(server);
        client.ticks(2);

        // The padded applicationId is trimmed before use and caching, button2 has no URL and is
        // dropped, and Watching becomes activity type 3.
        server.sendDiscordSettings("{\"enabled\":true,\"applicationId\":\" 1300000000000000001 \",\"details\":\"On {server_name} ({online} online)\","
                + "\"state\":\"{xyz} | {health} HP | {server_address}\",\"largeImageKey\":\"garrera\",\"button1Label\":\"Join\","
                + "\"button1Url\":\"https://example.org\",\"button2Label\":\"No link\",\"activityType\":\"Watching\"}");
        JsonObject activity = awaitPresence(details("On GarreRa Test (3 online)"));
        // {xyz} comes from the spawn at 12.5, 64, -7.5 floored per axis, giving x12, y64, z-8.
        assertEquals("x12, y64, z-8 | 20.0 HP | play.example.org:25570", activity.get("state").getAsString());
        assertEquals(3, activity.get("type").getAsInt());
        assertEquals("{\"large_image\":\"garrera\"}", activity.get("assets").toString());
        assertEquals("[{\"label\":\"Join\",\"url\":\"https://example.org\"}]", activity.get("buttons").toString());
        // The newest client id that Discord was opened with.
        assertEquals("1300000000000000001", discord.clientIds.get(discord.clientIds.size() - 1));
        JsonObject cached = JsonParser.parseString(Files.readString(gameDir.resolve(".garrera-rpc-cache.json"))).getAsJsonObject();
        assertEquals("1300000000000000001", cached.get("applicationId").getAsString());

        // enabled false falls back to the default multiplayer presence.
        server.sendDiscordSettings("{\"enabled\":false,\"applicationId\":\"1300000000000000001\"}");
        awaitPresence(details("Playing Multiplayer"));
    }

    @Test
    void settingsThatAreNotJsonAreIgnored() throws Exception {
        start(ENGLISH_WITH_PACK_A, "[]");
        GameServer server = GameServer.multiplayer("GarreRa Test", "play.example.org", true);
        client.join(server);
        client.ticks(2);

        // Text that fails to parse and a JSON array both give null from
        // ApiJson.fromDiscordRpcJson, so the presence stays default and no cache file is written.
        server.sendDiscordSettings("not json {");
        server.sendDiscordSettings("[\"enabled\"]");
        client.ticks(3);
        awaitPresence(details("Playing Multiplayer"));
        assertFalse(Files.exists(gameDir.resolve(".garrera-rpc-cache.json")));
    }

    @Test
    void fallbackPresenceForMenuSingleplayerAndOtherServers() throws Exception {
        start(ENGLISH_WITH_PACK_A, "[]");
        // Before any join, the title screen presence uses the default client id, which is the
        // first id Discord received.
        JsonObject menu = awaitPresence(details("Playing Minecraft 1.21.4"));
        assertEquals("Looking at main menu", menu.get("state").getAsString());
        assertEquals("https://mc-heads.net/avatar/Steve/512", menu.getAsJsonObject("assets").get("small_image").getAsString());
        assertEquals("YOUR_DISCORD_APPLICATION_ID", discord.clientIds.get(0));

        client.join(GameServer.singleplayer());
        JsonObject singleplayer = awaitPresence(details("Playing Singleplayer"));
        // The world name, then the floored spawn coordinates.
        assertEquals("overworld | x12, y64, z-8", singleplayer.get("state").getAsString());

        GameServer other = GameServer.multiplayer("Other Server", "other.example.org", false);
        other.online = 2;
        client.join(other);
        JsonObject multiplayer = awaitPresence(details("Playing Multiplayer"));
        // Only the prefix is checked because this test does not set the player limit that follows
        // the slash.
        assertTrue(multiplayer.get("state").getAsString().startsWith("Other Server | 2/"));
    }

    @Test
    void stoppingTheGameClearsThePresence() throws Exception {
        start(ENGLISH_WITH_PACK_A, "[]");
        awaitPresence(details("Playing Minecraft 1.21.4"));
        // Activities are counted first so that the wait below can spot the one sent by stopping.
        int sent = discord.activities.size();

        client.method_1592();
        // Waits up to about a second for that activity; exactly one more must arrive, and it must
        // be empty.
        for (int i = 0; i < 100 && discord.activities.size() == sent; i++) {
            Thread.sleep(10);
        }
        assertEquals(sent + 1, discord.activities.size());
        assertNull(discord.lastActivity());
    }

    @Test
    void newerReleaseReplacesTheTitleScreenOnce() throws Exception {
        // Only GarreRa-Mod tags count and prereleases are skipped, so 1.2.0 wins over 9.0.0 and
        // 1.1.5 against the installed 1.0.0.
        String releases = "[{\"tag_name\":\"GarreRa-Plugin-v3.0.0\"},{\"tag_name\":\"GarreRa-Mod-v1.2.0\",\"draft\":false},"
                + "{\"tag_name\":\"GarreRa-Mod-v9.0.0\",\"prerelease\":true},{\"tag_name\":\"GarreRa-Mod-v1.1.5\"}]";
        String link = "https://modrinth.com/mod/garrera-mod?version=1.21.4";
        start(ENGLISH_WITH_PACK_A, releases);
        awaitScreenChange();
        assertTrue(client.drawScreen(null).contains("Current Version: 1.0.0  ->  Latest Version: 1.2.0"));
        client.field_1755.press("Copy Release Link");
        // Copying writes the release link into the client's clipboard field.
        assertEquals(link, client.field_1774.clipboard);
        assertTrue(client.drawScreen(null).contains("Release link copied to clipboard"));
        client.field_1755.press("Continue Without Update");
        client.ticks(3);
        // After Continue the title screen is still shown three ticks later, so the prompt does not
        // come back.
        assertInstanceOf(class_442.class, client.field_1755);

        // A restart with Arabic as the language shows the prompt's texts translated, while the
        // version numbers stay the same.
        start("lang:ar_sa\n", releases);
        awaitScreenChange();
        assertTrue(client.drawScreen(null).contains("الإصدار الحالي: 1.0.0  ->  الإصدار الأحدث: 1.2.0"));
        client.field_1755.press("فتح صفحة التحديث");
        // class_310.start clears openedLinks, so this list holds only the link that the button
        // opened.
        assertEquals(List.of(link), class_156.openedLinks);
        // Opening the update page also stops the game.
        assertFalse(client.running());
    }

    @Test
    void noUpdatePromptWithoutNewerRelease() throws Exception {
        // Only equal and older tags are listed, so isNewer is false for both and the title screen
        // is still shown after about half a second.
        start(ENGLISH_WITH_PACK_A, "[{\"tag_name\":\"GarreRa-Mod-v1.0.0\"},{\"tag_name\":\"GarreRa-Mod-v0.9.0\"}]");
        for (int i = 0; i < 50; i++) {
            client.tick();
            Thread.sleep(10);
        }
        assertInstanceOf(class_442.class, client.field_1755);
    }

    private void awaitScreenChange() throws InterruptedException {
        // Stops as soon as the title screen is replaced or after 300 ticks; it never fails by
        // itself, so the assertion that follows reports the failure.
        for (int i = 0; i < 300 && client.field_1755 instanceof class_442; i++) {
            client.tick();
            Thread.sleep(10);
        }
    }

    @Test
    void kickNamingGarreRaLeadsToTheDownload() throws Exception {
        start(ENGLISH_WITH_PACK_A, "[]");
        GameServer server = GameServer.multiplayer("GarreRa", "play.example.org", true);
        client.join(server);
        // A kick naming GarreRa with a link shows the reason, and that link as the download link.
        server.kick("This server requires GarreRa: https://example.org/garrera.jar");
        client.tick();
        List<String> texts = client.drawScreen(null);
        assertTrue(texts.contains("Reason: This server requires GarreRa: https://example.org/garrera.jar"));
        assertTrue(texts.contains("Download Link: https://example.org/garrera.jar"));
        // Escape leaves the buttons pressable, since the presses below still find Download Mod and
        // Exit Server.
        client.pressEscape();
        client.field_1755.press("Download Mod");
        assertEquals(List.of("https://example.org/garrera.jar"), class_156.openedLinks);
        client.field_1755.press("Exit Server");
        // Exit Server shows class_500, the screen that class_310.disconnect passes as the parent
        // of its class_419.
        assertInstanceOf(class_500.class, client.field_1755);

        client.join(server);
        // A GarreRa kick without a link falls back to the mod's release page for 1.21.4.
        server.kick("You need to install the GarreRa mod");
        client.tick();
        assertTrue(client.drawScreen(null).contains("Download Link: https://modrinth.com/mod/garrera-mod?version=1.21.4"));

        client.join(server);
        // A reason that does not mention GarreRa keeps the game's own class_419 screen.
        server.kick("Server closed");
        client.ticks(2);
        assertInstanceOf(class_419.class, client.field_1755);
    }
}
