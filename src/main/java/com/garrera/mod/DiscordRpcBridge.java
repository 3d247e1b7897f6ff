/*
 * updatePresence turns server settings into a Discord activity JSON and skips it when it equals
 * the last one queued. Otherwise it queues a send on the single worker thread. send, connect,
 * exchange and close run only on that worker, so channel and connectedApplicationId are touched by
 * one thread. Each frame is a little-endian opcode and length followed by UTF-8 JSON. terminate
 * queues a clearing send and a close, then waits up to two seconds for the worker.
 */
package com.garrera.mod;

import com.garrera.api.DiscordRpcSettingsMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Discord Rich Presence over the Discord client's local RPC socket. All socket work runs on one background
 * thread, so the game never waits for Discord; without Discord nothing happens, and a later forced update
 * tries again.
 */
final class DiscordRpcBridge {
    /**
     * Frame opcodes: 0 opens the session with the client id, and 1 carries a command or its reply.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;

    /**
     * A daemon thread, so a worker still blocked on the socket does not keep the JVM from exiting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "garrera-discord-rpc");
        thread.setDaemon(true);
        return thread;
    });
    private boolean terminated = false;
    /**
     * Read and written only in updatePresence; it holds the key of the last update queued.
     */
    private String lastUpdate = null;
    private ByteChannel channel;
    private String connectedApplicationId;

    void updatePresence(DiscordRpcSettingsMessage settings, String details, String state, long startMillis, boolean force) {
        // Settings that are missing, disabled or have no id become the empty id and a null
        // activity, which send treats as a clear.
        String applicationId = settings == null || !settings.enabled() || settings.applicationId() == null ? "" : settings.applicationId().trim();
        JsonObject activity = applicationId.isEmpty() ? null : buildActivity(settings, details, state, startMillis);
        // With settings off the key is "|null", so only the first of repeated disabled calls is
        // queued unless force is set. The activity includes startMillis, so a new start time also
        // makes a new key.
        String update = applicationId + "|" + activity;
        if (!force && update.equals(lastUpdate)) {
            return;
        }
        lastUpdate = update;
        // The lock stops a task from being queued after terminate has shut the executor down,
        // which would make execute throw RejectedExecutionException.
        synchronized (this) {
            if (!terminated) {
                worker.execute(() -> send(applicationId, activity));
            }
        }
    }

    void terminate() {
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
            // The clear and the close are queued before shutdown, and shutdown still runs tasks
            // that are already queued.
            worker.execute(() -> send("", null));
            worker.execute(this::close);
            worker.shutdown();
        }
        try {
            // If the worker is still blocked after two seconds, terminate returns anyway.
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private JsonObject buildActivity(DiscordRpcSettingsMessage settings, String details, String state, long startMillis) {
        JsonObject activity = new JsonObject();
        addIfPresent(activity, "details", details);
        addIfPresent(activity, "state", state);
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", startMillis);
        activity.add("timestamps", timestamps);

        JsonObject assets = new JsonObject();
        addIfPresent(assets, "large_image", settings.largeImageKey());
        addIfPresent(assets, "large_text", settings.largeImageText());
        addIfPresent(assets, "small_image", settings.smallImageKey());
        addIfPresent(assets, "small_text", settings.smallImageText());
        // Assets go in only when at least one image key or text is non-blank.
        if (assets.size() > 0) {
            activity.add("assets", assets);
        }

        // At most two buttons, and each one needs both a non-blank label and a non-blank URL.
        JsonArray buttons = new JsonArray();
        addButton(buttons, settings.button1Label(), settings.button1Url());
        addButton(buttons, settings.button2Label(), settings.button2Url());
        if (!buttons.isEmpty()) {
            activity.add("buttons", buttons);
        }

        // "Watching" lowercases to "watching" and gives 3. A null type, "playing" or any other
        // text gives 0.
        String type = settings.activityType() == null ? "" : settings.activityType().toLowerCase(Locale.ROOT);
        activity.addProperty("type", switch (type) {
            case "listening" -> 2;
            case "watching" -> 3;
            default -> 0;
        });
        return activity;
    }

    private static void addIfPresent(JsonObject target, String key, String value) {
        if (value != null && !value.isBlank()) {
            target.addProperty(key, value);
        }
    }

    private static void addButton(JsonArray buttons, String label, String url) {
        if (label != null && !label.isBlank() && url != null && !url.isBlank()) {
            JsonObject button = new JsonObject();
            button.addProperty("label", label);
            button.addProperty("url", url);
            buttons.add(button);
        }
    }

    /** Worker thread: sets the activity (null clears it), connecting first, or again for another application id. */
    private void send(String applicationId, JsonObject activity) {
        try {
            // With no connection there is nothing to clear, so no connection is opened just to
            // clear.
            if (activity == null && channel == null) {
                return;
            }
            // The handshake binds the client_id, so a different application id needs a fresh
            // connection.
            if (activity != null && (channel == null || !applicationId.equals(connectedApplicationId))) {
                close();
                connect(applicationId);
            }
            JsonObject args = new JsonObject();
            args.addProperty("pid", ProcessHandle.current().pid());
            if (activity != null) {
                // Without an activity the arguments carry only the pid, which clears the presence.
                args.add("activity", activity);
            }
            JsonObject command = new JsonObject();
            command.addProperty("cmd", "SET_ACTIVITY");
            command.add("args", args);
            command.addProperty("nonce", UUID.randomUUID().toString());
            exchange(OP_FRAME, command);
        } catch (IOException | RuntimeException e) {
            close();
        }
    }

    private void connect(String applicationId) throws IOException {
        // Tries discord-ipc-0 through discord-ipc-9, and at each index every candidate location in
        // order.
        for (int i = 0; i < 10; i++) {
            for (String candidate : socketPaths(i)) {
                try {
                    // Paths that start with two backslashes are Windows named pipes, opened as a
                    // file; all other paths are Unix domain sockets.
                    channel = candidate.startsWith("\\\\")
                            ? new RandomAccessFile(candidate, "rw").getChannel()
                            : SocketChannel.open(UnixDomainSocketAddress.of(candidate));
                } catch (IOException | UnsupportedOperationException e) {
                    continue;
                }
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", applicationId);
                // A failed handshake throws out of connect with the channel still set; the catch
                // in send then closes it.
                exchange(OP_HANDSHAKE, handshake);
                connectedApplicationId = applicationId;
                return;
            }
        }
        throw new IOException("Discord is not running");
    }

    private static List<String> socketPaths(int index) {
        String name = "discord-ipc-" + index;
        List<String> paths = new ArrayList<>();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            paths.add("\\\\.\\pipe\\" + name);
            return paths;
        }
        // On other systems these directories are tried in this order when set and non-blank, and
        // /tmp is tried last.
        for (String variable : List.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")) {
            String dir = System.getenv(variable);
            if (dir != null && !dir.isBlank()) {
                paths.add(Path.of(dir, name).toString());
            }
        }
        paths.add(Path.of("/tmp", name).toString());
        return paths;
    }

    /** Writes one frame and reads Discord's answer (READY after a handshake, the reply after a command). */
    private void exchange(int opcode, JsonObject message) throws IOException {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        // A 20-byte body gives a 28-byte frame: a 4-byte opcode, a 4-byte length, then the body.
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(body.length).put(body).flip();
        // A channel write may take only part of the buffer, so it loops until the whole frame is
        // sent.
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
        ByteBuffer header = readFully(8);
        int answerOpcode = header.getInt();
        // The whole reply body is read, so the next exchange starts at a frame boundary.
        String answer = StandardCharsets.UTF_8.decode(readFully(header.getInt())).toString();
        // Any reply opcode other than 1, such as a close frame, ends the exchange with Discord's
        // text as the message.
        if (answerOpcode != OP_FRAME) {
            throw new IOException("Discord closed the connection: " + answer);
        }
    }

    private ByteBuffer readFully(int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // A read of -1 means Discord closed the stream before the expected bytes arrived.
            if (channel.read(buffer) < 0) {
                throw new IOException("Discord closed the connection");
            }
        }
        // Flipped so that getInt and decode read from the start of what was filled.
        return buffer.flip();
    }

    private void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // Already gone.
            }
        }
        // Reset even when closing failed, so the next send reconnects.
        channel = null;
        connectedApplicationId = null;
    }
}
