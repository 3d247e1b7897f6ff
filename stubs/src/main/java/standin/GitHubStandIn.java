// Stand-in for GitHub's releases API: not GitHub. A loopback HTTP server on a free port that serves
// /repos/<owner>/<repo>/releases from the JSON file it is given, and 404 for any other path.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class GitHubStandIn implements Closeable {
    private final HttpServer server;

    public GitHubStandIn(Path releasesJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean releases = exchange.getRequestURI().getPath().matches("/repos/[^/]+/[^/]+/releases");
            byte[] body = releases ? Files.readAllBytes(releasesJson) : "{\"message\":\"Not Found\"}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(releases ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The API base URL, for the garrera.github.api setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
