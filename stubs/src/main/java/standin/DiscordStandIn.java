// Stand-in for the Discord desktop client: not Discord. It listens on <dir>/discord-ipc-0 as Discord does,
// answers the handshake with a READY dispatch and each command with a reply, and keeps (and prints) each
// client id and activity it is sent; a clear is kept as null.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DiscordStandIn implements Closeable {
    public final List<String> clientIds = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> activities = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocketChannel server;

    public DiscordStandIn(Path dir) throws IOException {
        Path socket = dir.resolve("discord-ipc-0");
        Files.createDirectories(dir);
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        daemon(() -> {
            while (server.isOpen()) {
                try {
                    SocketChannel client = server.accept();
                    daemon(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "discord-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(SocketChannel client) {
        try (client) {
            while (true) {
                ByteBuffer header = read(client, 8);
                int opcode = header.getInt();
                JsonObject message = JsonParser.parseString(StandardCharsets.UTF_8.decode(read(client, header.getInt())).toString()).getAsJsonObject();
                if (opcode == 0) {
                    // No check of the version or client id; Discord rejects an invalid client id
                    // and closes.
                    clientIds.add(message.get("client_id").getAsString());
                    System.out.println("[discord] handshake from client id " + message.get("client_id").getAsString());
                    write(client, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,\"user\":{\"username\":\"stand-in\"}}}");
                } else if (opcode == 1) {
                    // Every command is taken as an activity update, whatever its cmd.
                    JsonElement activity = message.getAsJsonObject("args").get("activity");
                    activities.add(activity == null || activity.isJsonNull() ? null : activity.getAsJsonObject());
                    System.out.println("[discord] " + message.get("cmd").getAsString() + " " + activity);
                    JsonObject reply = new JsonObject();
                    reply.add("cmd", message.get("cmd"));
                    // Echoes the activity as sent, with no evt field; Discord returns the activity
                    // as it stored it.
                    reply.add("data", activity);
                    reply.add("nonce", message.get("nonce"));
                    write(client, reply.toString());
                } else {
                    // Any other opcode closes the connection, including a ping, which Discord
                    // answers with a pong.
                    return;
                }
            }
        } catch (IOException | RuntimeException gone) {
            // The client closed the connection.
        }
    }

    private static ByteBuffer read(SocketChannel channel, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new IOException("closed");
            }
        }
        return buffer.flip();
    }

    private static void write(SocketChannel channel, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(1).putInt(bytes.length).put(bytes).flip();
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }

    /** The last activity sent, or null when the last command cleared it (or none came). */
    public JsonObject lastActivity() {
        synchronized (activities) {
            return activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
