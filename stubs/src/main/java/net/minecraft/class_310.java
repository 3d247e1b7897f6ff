// Stand-in for Minecraft's MinecraftClient (intermediary class_310): not the game. The stand-in game's client:
// it loads the mods as Fabric does, ticks, joins and leaves stand-in servers, shows screens and saves them as PNGs.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import standin.GameServer;
import standin.Loader;

public class class_310 implements Executor {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;
    private static class_310 instance;

    public class_746 field_1724;
    public class_437 field_1755;
    public final class_315 field_1690;
    public class_638 field_1687;
    public final class_309 field_1774 = new class_309();
    private final class_3283 resourcePacks;
    private final class_320 session;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private GameServer server;
    private class_634 networkHandler;
    private class_1297 camera;
    private boolean running = true;

    private class_310(Path gameDir, String username) {
        field_1690 = new class_315(gameDir);
        resourcePacks = new class_3283(gameDir);
        resourcePacks.apply(field_1690.field_1887);
        session = new class_320(username);
    }

    /** Starts the game in this folder: finds the mods, calls their client entrypoints, shows the title screen. */
    public static class_310 start(Path gameDir, String username) throws IOException {
        Event.resetAll();
        class_156.openedLinks.clear();
        Loader loader = new Loader(gameDir);
        instance = new class_310(gameDir, username);
        loader.initializeClients();
        instance.method_1507(null);
        return instance;
    }

    public static class_310 instance() {
        return instance;
    }

    public boolean running() {
        return running;
    }

    /** One client tick: the server's pending packets, the queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        if (networkHandler != null) {
            networkHandler.method_48296().channels = server.channels();
        }
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Joins a server (or a singleplayer world) as this session's player, at its spawn. */
    public void join(GameServer target) {
        server = target;
        String name = session.method_1676();
        field_1724 = new class_746(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        field_1724.moveTo(12.5, 64, -7.5, 90, 10);
        field_1687 = new class_638("overworld", "plains");
        networkHandler = new class_634(target, field_1724.method_5667());
        camera = null;
        method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, new PacketSender() { }, this);
    }

    /** Leaves the server with this reason and shows the disconnected screen. */
    public void disconnect(class_2561 reason) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        server = null;
        networkHandler = null;
        field_1724 = null;
        field_1687 = null;
        camera = null;
        method_1507(new class_419(new class_500(new class_442()), class_2561.method_43470("Disconnected"), new class_9812(reason)));
    }

    /** Points the camera at another entity (null: back to the player). */
    public void setCamera(class_1297 entity) {
        camera = entity;
    }

    public void pressEscape() {
        if (field_1755 != null && field_1755.method_25422()) {
            method_1507(null);
        }
    }

    /** Draws the current screen, saves it as a PNG when a file is given, and returns the texts it drew. */
    public List<String> drawScreen(Path png) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH * 2, HEIGHT * 2, BufferedImage.TYPE_INT_RGB);
        class_332 context = new class_332(image);
        field_1755.method_25394(context, 0, 0, 0);
        if (png != null) {
            Files.createDirectories(png.toAbsolutePath().getParent());
            ImageIO.write(image, "png", png.toFile());
        }
        return context.drawnTexts;
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.open(this, WIDTH, HEIGHT);
        }
    }

    public class_1297 method_1560() {
        return camera == null ? field_1724 : camera;
    }

    public class_642 method_1558() {
        return server == null || server.singleplayer ? null : server.info;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_3283 method_1520() {
        return resourcePacks;
    }

    public class_320 method_1548() {
        return session;
    }

    public boolean method_1542() {
        return server != null && server.singleplayer;
    }

    public int method_47599() {
        return 60;
    }

    public void method_1592() {
        if (running) {
            running = false;
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        }
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }
}
