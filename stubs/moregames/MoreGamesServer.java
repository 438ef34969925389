/*
 * Stand-in for the app maker's more-games server (more_games_DB.php and its images), which is
 * not available here. A local HTTP server used as the JVM's HTTP proxy, so the app's URLs stay as
 * written: POST {"table_name": T} answers {"game_images": rows of T from catalog.json} (unknown
 * table: empty list); GET *.png answers a placeholder image (large.png if the path has "large",
 * else icon.png); anything else 404. Files are read from stubs/moregames/ under the working dir.
 */
package moregames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MoreGamesServer {
    static final Path DIR = Path.of("stubs", "moregames");
    private final HttpServer server;

    private MoreGamesServer(HttpServer server) {
        this.server = server;
    }

    public static MoreGamesServer start() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", MoreGamesServer::handle);
        s.start();
        return new MoreGamesServer(s);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Routes the JVM's plain-http traffic through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Stops the server and clears the proxy properties if they point here. */
    public void stop() {
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        server.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = String.valueOf(ex.getRequestURI().getPath()), type = "text/plain";
        int code = 200;
        byte[] data;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("POST".equals(ex.getRequestMethod())) {
                String table = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("table_name");
                JSONArray rows = new JSONObject(Files.readString(DIR.resolve("catalog.json"))).optJSONArray(table);
                type = "application/json";
                data = new JSONObject().put("game_images", rows == null ? new JSONArray() : rows)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else if ("GET".equals(ex.getRequestMethod()) && path.endsWith(".png")) {
                type = "image/png";
                data = Files.readAllBytes(DIR.resolve(path.contains("large") ? "large.png" : "icon.png"));
            } else {
                code = 404;
                data = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) { // bad JSON body (JSONException), missing file
            code = 500;
            type = "text/plain";
            data = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        } finally {
            ex.close();
        }
    }
}
