/*
 * Stand-in for the app maker's more-games server (more_games_DB.php and its images), which is
 * not available here. A local HTTPS server, reached through a local proxy that tunnels CONNECT
 * requests to it and is used as the JVM's https proxy, so the app's URLs stay as written:
 * POST {"table_name": T} answers {"game_images": rows of T from catalog.json} (unknown table:
 * empty list); GET *.png answers a placeholder image (large.png if the path has "large", else
 * icon.png); anything else 404. Files are read from stubs/moregames/ under the working dir. Its
 * certificate is self-signed, made by the JDK's keytool for the two host names the app uses, and
 * trusted by this JVM's HttpsURLConnection once useAsProxy runs.
 */
package moregames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MoreGamesServer {
    static final Path DIR = Path.of("stubs", "moregames");
    private static final String HOSTS = "dns:www.ads.example,dns:www.games-catalog.example";
    private static final char[] PASSWORD = "moregames".toCharArray();
    private final ServerSocket proxy;
    private final SSLContext tls;

    private MoreGamesServer(ServerSocket proxy, SSLContext tls) {
        this.proxy = proxy;
        this.tls = tls;
    }

    public static MoreGamesServer start() throws IOException {
        SSLContext tls = selfSigned();
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", MoreGamesServer::handle);
        s.start();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, s.getAddress().getPort())).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "more-games proxy");
        accept.setDaemon(true);
        accept.start();
        return new MoreGamesServer(proxy, tls);
    }

    /** A new key and self-signed certificate for the app's two host names, with keytool. */
    private static SSLContext selfSigned() throws IOException {
        Path store = Files.createTempDirectory("moregames").resolve("server.p12");
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "moregames", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=www.ads.example",
                    "-ext", "SAN=" + HOSTS).redirectErrorStream(true).start();
            String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + out);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(store.getParent());
        }
    }

    /** Answers one CONNECT with 200, then copies bytes both ways between the client and the server. */
    private static void tunnel(Socket client, int port) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            int last = 0; // the request's last four bytes: its head ends with a blank line
            for (int b; last != 0x0d0a0d0a && (b = in.read()) != -1; ) {
                last = (last << 8) | b;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> copy(client, upstream));
            up.start();
            copy(upstream, client);
            up.join();
        } catch (IOException | InterruptedException ignored) {
            // the client or the server closed the connection
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the other direction closed both sockets
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The port of the proxy that tunnels to this server. */
    public int port() {
        return proxy.getLocalPort();
    }

    /** Routes the JVM's https traffic through this server and trusts its certificate. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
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
