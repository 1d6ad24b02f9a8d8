package platform;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the provisioning web server whose HTTPS URLs DeskPhoneSocketServerListener reads:
 * a local server that answers a GET for a path with the text put for it, or 404. It is reached as
 * an HTTPS proxy is, a CONNECT and then TLS inside it: pointing the JVM's https.proxyHost and
 * https.proxyPort at {@link #getPort()}, and its HTTPS connections at {@link #getSocketFactory()},
 * which trusts this server's certificate, sends those URLs here. The certificate, for
 * provisioning.example, is made with the JDK's keytool once a run.
 */
public class ProvisioningServer implements Closeable {
    private static final String HOST = "provisioning.example";
    private static final String PASSWORD = "provisioning";
    private static SSLContext tls;

    public final Map<String, String> files = new ConcurrentHashMap<>();
    private final ServerSocket server;

    public ProvisioningServer() throws IOException {
        context();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // the server was closed, or a client went away
                }
            }
        }, "provisioning");
        accepting.setDaemon(true);
        accepting.start();
    }

    /** Opens the tunnel a CONNECT asks for, then answers one GET inside it over TLS. */
    private void serve(Socket socket) throws IOException {
        readHead(socket.getInputStream());
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        SSLSocket tunnel = (SSLSocket) context().getSocketFactory().createSocket(socket, HOST, 443, false);
        tunnel.setUseClientMode(false);
        String text = files.get(readHead(tunnel.getInputStream()).split(" ")[1]);
        byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        OutputStream out = tunnel.getOutputStream();
        out.write(((text == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
        tunnel.close();
    }

    /** Reads a request's head, up to its empty line, and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) {
            head.append((char) c);
        }
        return head.toString().split("\r\n")[0];
    }

    /** The TLS keys of this server, which are also the ones its clients trust. */
    private static synchronized SSLContext context() throws IOException {
        if (tls == null) {
            try {
                File store = File.createTempFile("provisioning", ".p12");
                store.delete();
                store.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keyalg", "EC", "-alias", HOST, "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "2",
                        "-keystore", store.getPath(), "-storepass", PASSWORD).redirectErrorStream(true).start();
                keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance(store, PASSWORD.toCharArray());
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, PASSWORD.toCharArray());
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                tls = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** The HTTPS socket factory of a client that trusts this server. */
    public SSLSocketFactory getSocketFactory() throws IOException {
        return context().getSocketFactory();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            // nothing is left to release
        }
    }
}
