package com.jaltatia.deskphoneservices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketServerListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;

import platform.ProvisioningServer;
import platform.ShadowLocalSocket;

/**
 * The platform side for a test: the config socket server (the project's own stand-in) on a
 * folder of its own, fed by a local provisioning server through the JVM's HTTPS proxy settings.
 */
public class DeskPhonePlatform extends ExternalResource {
    public ProvisioningServer provisioning;
    private Path root;
    private Thread socketServer;

    @Override
    protected void before() throws Throwable {
        root = Files.createTempDirectory("platform");
        System.setProperty(ShadowLocalSocket.ROOT_PROPERTY, root.toString());
        provisioning = new ProvisioningServer();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(provisioning.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(provisioning.getSocketFactory());
        socketServer = new Thread(new DeskPhoneSocketServerListener());
        socketServer.setDaemon(true);
        socketServer.start();
        File socket = root.resolve("fs/data/cp/config_sock").toFile();
        await(socket::exists);
    }

    @Override
    protected void after() {
        socketServer.interrupt();
        provisioning.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (Exception ignored) {
            // left for the system to clean
        }
    }

    /** Runs the main looper until the condition holds, for up to about 10 s. */
    public static void await(BooleanSupplier condition) {
        // Robolectric's clock stands still, so the time-out counts rounds.
        for (int round = 0; !condition.getAsBoolean(); round++) {
            if (round == 2000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
