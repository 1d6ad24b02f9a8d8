package platform;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for android.net.LocalSocket, which does not work under Robolectric, with Java's
 * Unix-domain socket channels. Socket names live under the folder that the system property
 * {@value #ROOT_PROPERTY} names: filesystem paths under "fs", abstract and reserved names under
 * folders of their own, so a path and an abstract name never meet, as on Android. A socket bound
 * with {@link #bind} listens; its file descriptor opens a {@link ShadowLocalServerSocket}.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static final String ROOT_PROPERTY = "localsocket.root";

    /** Listening channels by the descriptor that {@link #getFileDescriptor} handed out. */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();

    SocketChannel channel;
    private final FileDescriptor fileDescriptor = new FileDescriptor();

    static Path pathOf(LocalSocketAddress address) {
        Path root = Paths.get(System.getProperty(ROOT_PROPERTY, System.getProperty("java.io.tmpdir") + "/localsocket"));
        if (address.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM) {
            return root.resolve("fs").resolve(address.getName().replaceFirst("^/+", ""));
        }
        return root.resolve(address.getNamespace().name().toLowerCase()).resolve(address.getName().replace('/', '_'));
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(pathOf(endpoint)));
    }

    @Implementation
    protected void bind(LocalSocketAddress bindpoint) throws IOException {
        Path path = pathOf(bindpoint);
        Files.createDirectories(path.getParent());
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        BOUND.put(fileDescriptor, server);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
