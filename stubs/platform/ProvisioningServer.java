package platform;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the provisioning web server whose URLs DeskPhoneSocketServerListener reads: a
 * local HTTP server that answers a GET for a path with the text put for it, or 404. Pointing the
 * JVM's http.proxyHost/http.proxyPort at {@link #getPort()} sends those URLs here.
 */
public class ProvisioningServer implements Closeable {
    public final Map<String, String> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ProvisioningServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String text = files.get(exchange.getRequestURI().getPath());
            if (text == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = text.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
