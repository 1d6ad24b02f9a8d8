package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.media.VoIPConfigurationAudio;
import com.jaltatia.clientservices.media.VoIPConfigurationVideo;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.deskphoneservices.CompletionHandler;
import com.jaltatia.deskphoneservices.DeskPhoneEventListener;
import com.jaltatia.deskphoneservices.DeskPhoneServiceLibrary;
import com.jaltatia.deskphoneservices.HandsetType;
import com.jaltatia.deskphoneservices.HardButtonType;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketServerListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import engine.StubCall;
import engine.StubCallService;
import engine.StubUser;
import platform.ProvisioningServer;
import platform.ShadowAudioParameters;
import platform.ShadowLocalServerSocket;
import platform.ShadowLocalSocket;

/**
 * The library's example: an app on a Vantage desk phone, step by step. It prints what the library
 * hands it. Robolectric is Android here; the platform's part (desk phone, audio route, config
 * socket, provisioning server, LEDs) and the engine's part (a user and a call) are played with the
 * stand-ins of stubs/, as marked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowAudioParameters.class})
public class ExampleApp implements DeskPhoneEventListener {
    private static final String[] LEDS = {"message waiting", "headset", "speaker", "audio mute", "video mute"};
    private static final String LED_CONTROL = "com.jaltatia.endpoint.platform.LED_CONTROL";

    private final Context context = RuntimeEnvironment.getApplication();
    private CompletionHandler configurationDone;
    private ProvisioningServer provisioning;
    private Path sockets;

    @Test
    public void run() throws Exception {
        startThePlatform();

        // 1. The client starts the media engine with the app's VoIP configuration; its audio
        // interface lists the devices.
        VoIPConfigurationAudio audioConfig = new VoIPConfigurationAudio();
        audioConfig.setCodecList(Arrays.asList(0, 8, 9, 18));
        audioConfig.setMinPortRange(20000);
        audioConfig.setMaxPortRange(20999);
        Client client = new Client(context, audioConfig, new VoIPConfigurationVideo());
        AudioInterface audio = client.getMediaEngine().getAudioInterface();
        print("1. Audio devices: " + audio.getDevices() + ", active: " + audio.getActiveDevice());

        // 2. The desk-phone services, once per process, with this app as their listener.
        DeskPhoneServiceLibrary.initialize(context, this, client, null);
        print("2. Desk-phone services " + DeskPhoneServiceLibrary.getDeskPhoneServicesVersion() + " ready");

        // 3. The platform signals a new configuration (the platform's part): the library reads it
        // from the platform socket and calls onConfigurationChange below.
        context.sendBroadcast(new Intent("com.jaltatia.endpoint.action.CONFIG_CHANGED"));
        await(() -> configurationDone != null);

        // 4. The app has applied it: the library may go on with the next request.
        configurationDone.onFinish();
        print("4. Configuration applied");

        // 5. The engine's part: it creates the user (calling Client's callback) and an outgoing
        // call that the far end answers. The library lights the LED of the active device.
        StubUser user = new StubUser();
        StubCallService calls = new StubCallService();
        user.callService = calls;
        ReflectionHelpers.callInstanceMethod(client, "onUserCreated", ClassParameter.from(User.class, user));
        StubCall call = new StubCall();
        call.state = CallState.INITIATING;
        calls.calls.add(call);
        calls.activeCall = call;
        calls.listeners.forEach(listener -> listener.onCallCreated(calls, call));
        call.state = CallState.ESTABLISHED;
        call.listeners.forEach(listener -> listener.onCallEstablished(call));
        print("5. Call " + call.state + " on " + audio.getActiveDevice() + "; the platform's LEDs:");
        idle();
    }

    // The app's listener: what the desk-phone services tell it.

    @Override
    public void onInitialised() {
        print("3. Initialised by the platform's first signal");
    }

    @Override
    public void onConfigurationChange(String configuration, CompletionHandler completionHandler) {
        print("3. Configuration from the platform socket:\n   " + configuration.replace("\r\n", "\n   "));
        configurationDone = completionHandler;
    }

    @Override
    public void onLogin(String credentials, CompletionHandler completionHandler) {
        print("   Login: " + credentials);
        completionHandler.onFinish();
    }

    @Override
    public void onLogout() {
        print("   Logout");
    }

    @Override
    public void offHook(HandsetType handsetType) {
        print("   Off hook: " + handsetType);
    }

    @Override
    public void onHook(HandsetType handsetType) {
        print("   On hook: " + handsetType);
    }

    @Override
    public void onKeyDown(HardButtonType hardButtonType) {
        print("   Key down: " + hardButtonType);
    }

    @Override
    public void onKeyUp(HardButtonType hardButtonType) {
        print("   Key up: " + hardButtonType);
    }

    // The platform's part.

    private void startThePlatform() throws Exception {
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct("K175");
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setParameters("active_device=RJ9Headset");

        provisioning = new ProvisioningServer();
        provisioning.files.put("/device/settings", "SET SIP_CONTROLLER_LIST sip.example.com:5061;transport=tls\n"
                + "SET SIPDOMAIN example.com\nSET PKCS12PASSWORD secret\n");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(provisioning.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(provisioning.getSocketFactory());
        sockets = Files.createTempDirectory("platform");
        System.setProperty(ShadowLocalSocket.ROOT_PROPERTY, sockets.toString());
        Thread configSocket = new Thread(new DeskPhoneSocketServerListener());
        configSocket.setDaemon(true);
        configSocket.start();
        await(() -> sockets.resolve("fs/data/cp/config_sock").toFile().exists());

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int on = intent.getIntExtra("com.jaltatia.endpoint.platform.status_on_time_interval", 0);
                int off = intent.getIntExtra("com.jaltatia.endpoint.platform.status_off_time_interval", 0);
                if (on > 0) {
                    print("   LED " + LEDS[intent.getIntExtra("id", 0)] + (off > 0 ? " blinks " + on + "/" + off : " on"));
                }
            }
        }, new IntentFilter(LED_CONTROL), Context.RECEIVER_EXPORTED);
    }

    @After
    public void stopThePlatform() throws Exception {
        provisioning.close();
        try (Stream<Path> files = Files.walk(sockets)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; !condition.getAsBoolean(); round++) {
            if (round == 1000) {
                throw new AssertionError("the platform did not answer");
            }
            idle();
            Thread.sleep(10);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
