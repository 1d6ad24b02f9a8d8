/*
 * Runs DeskPhoneServiceImpl against the platform the DeskPhonePlatform rule brings up, and drives
 * it through the channels it uses on a device. These are platform broadcasts and media-button key
 * events, data handed to its socket listener, and engine callbacks on stub users, calls and voice
 * messaging services. The app listener appends each callback to events and keeps the last
 * CompletionHandler, so tests move the configuration steps on with completion.onFinish() and read
 * the state by reflection. Output is checked from recorded broadcasts, from LED intents folded
 * into ledStates, and from the identity credential shadow. Socket reads finish asynchronously, so
 * awaitEvents polls until the expected event count.
 */
package com.jaltatia.deskphoneservices;

import static com.jaltatia.deskphoneservices.DeskPhonePlatform.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.common.MessageBodyPart;
import com.jaltatia.clientservices.common.SignalingServer;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.RegistrationException;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.user.UserRegistrationListener;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingStatusParameters;
import com.jaltatia.deskphoneservices.device.AudioDeviceChangeListener;
import com.jaltatia.deskphoneservices.device.AudioDeviceUtil;
import com.jaltatia.deskphoneservices.device.DefaultVantageAudioDeviceHandler;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import engine.StubCall;
import engine.StubCallService;
import engine.StubUser;
import engine.StubVideoChannel;
import engine.StubVoiceMessagingService;
import platform.ConfigurationProxyProvider;
import platform.ShadowAudioParameters;
import platform.ShadowLocalServerSocket;
import platform.ShadowLocalSocket;

/**
 * The local socket shadows are registered for every test so the service can reach the socket
 * server the rule starts; the credential shadow replaces the two native identity calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowAudioParameters.class,
        DeskPhoneServiceTest.ShadowIdentityCredentialHandler.class})
public class DeskPhoneServiceTest {
    /** Plays the engine's part of the identity credential: records what it is handed. */
    @Implements(className = "com.jaltatia.deskphoneservices.DeskPhoneIdentityCredentialHandler", isInAndroidSdk = false)
    public static class ShadowIdentityCredentialHandler {
        static final List<String> identity = new ArrayList<>();

        @Implementation
        protected void nativeSetIdentityCredential(Client client, String certificate, String password) {
            // Recorded as certificate/password, the two PKCS12 values taken from the
            // configuration.
            identity.add(certificate + "/" + password);
        }

        @Implementation
        protected void nativeClearIdentityCredential(Client client) {
            identity.add("cleared");
        }
    }

    // Prefix of the four platform signals the manifest receiver handles: CONFIG_CHANGED,
    // LOGIN_SIGNAL, LOGOUT_SIGNAL and RESTART.
    private static final String ACTION = "com.jaltatia.endpoint.action.";
    // Action of the service-state broadcasts the monitor and the registration listener send.
    private static final String STATE_CHANGE = "com.jaltatia.endpoint.SERVICE_STATE_CHANGE";
    // The configuration the provisioning server serves: SIP controller and domain, plus a PKCS12
    // password and certificate that reach the app only masked.
    private static final String CONFIG = "SET SIP_CONTROLLER_LIST sip.example.com:5061;transport=tls\n"
            + "SET SIPDOMAIN example.com\nSET PKCS12PASSWORD secret\nSET PKCS12_IDENTITY_CERT MIIKcert\n";
    // CONFIG as the app gets it through the socket server: CRLF line endings, no trailing newline,
    // and both PKCS12 values replaced by fixed markers. Data handed straight to the listener keeps
    // its own line endings.
    private static final String MASKED_CONFIG = "SET SIP_CONTROLLER_LIST sip.example.com:5061;transport=tls\r\n"
            + "SET SIPDOMAIN example.com\r\nSET PKCS12PASSWORD [MASKED PASSWORD]\r\nSET PKCS12_IDENTITY_CERT [MASKED CERTIFICATES]";
    // The credentials as the app gets them in its login event, in the same CRLF form and not
    // masked.
    private static final String CREDENTIALS = "SET SIPUSERNAME 1234\r\nSET SIPPASSWORD pw";
    // Action of the LED intents the service sends; the receiver in start folds them into
    // ledStates.
    private static final String LED = "com.jaltatia.endpoint.platform.LED_CONTROL";
    // Action of the platform's cradle broadcast; its CRADLE_TYPE extra tells which cradle is
    // fitted.
    private static final String CRADLE = "com.jaltatia.endpoint.platform.CRADLE_DETECT";
    // Expected list entries, compared by equals with what the handler returns.
    private static final AudioDevice RJ9 = new AudioDevice(AudioDevice.Type.RJ9_HEADSET, "", "RJ9 Headset");
    private static final AudioDevice HANDSET = new AudioDevice(AudioDevice.Type.HANDSET, "", "Handset");

    // The rule starts the socket and provisioning servers before each test and stops them after.
    @Rule
    public final DeskPhonePlatform platform = new DeskPhonePlatform();

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<String> identity = ShadowIdentityCredentialHandler.identity;
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    /** The LEDs as the platform shows them: message waiting, headset, speaker, audio mute, video mute. */
    private final String[] ledStates = new String[5];
    // The handler from the latest onLogin or onConfigurationChange; the service waits for onFinish
    // before it moves to the next step.
    private CompletionHandler completion;
    private Client client;
    private DeskPhoneServiceImpl service;

    // Each callback is logged as one string, so tests check both order and content with a single
    // list.
    private final DeskPhoneEventListener app = new DeskPhoneEventListener() {
        @Override
        public void offHook(HandsetType handsetType) {
            events.add("offHook " + handsetType);
        }

        @Override
        public void onHook(HandsetType handsetType) {
            events.add("onHook " + handsetType);
        }

        @Override
        public void onInitialised() {
            events.add("initialised");
        }

        @Override
        public void onLogin(String userName, CompletionHandler completionHandler) {
            events.add("login " + userName);
            completion = completionHandler;
        }

        @Override
        public void onLogout() {
            events.add("logout");
        }

        @Override
        public void onKeyUp(HardButtonType hardButtonType) {
            events.add("keyUp " + hardButtonType);
        }

        @Override
        public void onKeyDown(HardButtonType hardButtonType) {
            events.add("keyDown " + hardButtonType);
        }

        @Override
        public void onConfigurationChange(String parameterName, CompletionHandler completionHandler) {
            events.add("config " + parameterName);
            completion = completionHandler;
        }
    };

    @Before
    public void onAVantageDeskPhone() {
        ShadowBuild.setManufacturer("Jaltatia");
        ShadowBuild.setProduct("K175");
        // The provisioning server answers these two paths with the configuration and the
        // credentials.
        platform.provisioning.files.put("/device/settings", CONFIG);
        platform.provisioning.files.put("/device/credentials", CREDENTIALS);
        // The shadow's list is static, so it is emptied before each test.
        identity.clear();
    }

    @After
    public void forgetTheService() {
        // The library keeps its service in a static field and refuses a second initialize, so the
        // field is cleared after each test; log levels and the log listener are static too and are
        // reset.
        ReflectionHelpers.setStaticField(DeskPhoneServiceLibrary.class, "deskPhoneService", null);
        Client.setLogLevel(Client.LogLevel.ERROR);
        Log.setLogLevel(Client.LogLevel.ERROR);
        Log.setLogListener(null);
    }

    // The LED receiver is registered before the service starts, so its first LED intents are
    // caught; the library is then initialized with this test's app listener.
    private void start() throws Exception {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each LED intent names an LED by its id extra, 0 to 4, and gives on and off
                // intervals: 1/0 is stored as ON, 0/1 as OFF, 500/500 as BLINK, and any other pair
                // is kept as written, e.g. "250/750".
                String interval = intent.getIntExtra("com.jaltatia.endpoint.platform.status_on_time_interval", -1) + "/"
                        + intent.getIntExtra("com.jaltatia.endpoint.platform.status_off_time_interval", -1);
                ledStates[intent.getIntExtra("id", -1)] = interval.equals("1/0") ? "ON" : interval.equals("0/1") ? "OFF"
                        : interval.equals("500/500") ? "BLINK" : interval;
            }
        }, new IntentFilter(LED), Context.RECEIVER_NOT_EXPORTED);
        client = new Client(context);
        // The cast gives the tests the implementation, whose private fields they read by
        // reflection.
        service = (DeskPhoneServiceImpl) DeskPhoneServiceLibrary.initialize(context, app, client, null);
    }

    private void broadcast(Intent intent) {
        // Idling right after sending makes the registered receivers run before the next line.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signal(String action) {
        broadcast(new Intent(ACTION + action));
    }

    private void key(int action, int keyCode) {
        // Hook and hard keys arrive as ACTION_MEDIA_BUTTON carrying a KeyEvent; here ACTION_UP on
        // a hook key means off hook and ACTION_DOWN on hook.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    // Waits, within the await limit, for at least count events, then demands exactly count, so an
    // extra event fails too.
    private void awaitEvents(int count) {
        await(() -> events.size() >= count);
        assertEquals(count, events.size());
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private String state() {
        // configurationState is private; its toString gives names such as READY, IN_PROGRESS,
        // PENDING and PAUSED.
        return ReflectionHelpers.getField(service, "configurationState").toString();
    }

    // Hands data straight to the service's socket listener, as if the socket had answered that
    // action.
    private void deliver(DeskPhoneSocketAction action, String data) {
        ((PlatformSocketDataListener) ReflectionHelpers.getField(service, "platformSocketDataListener"))
                .onPlatformSocketDataAvailable(action, data);
    }

    /** The broadcasts sent with this action since the last call, each as its extras. */
    private List<String> sent(String action) {
        // Each intent becomes a TreeMap of its extras, so keys come out sorted and the text stays
        // stable; the platform prefix is cut from keys, and byte arrays are shown as numbers.
        List<String> result = shadowOf(context).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction()))
                .map(intent -> {
                    Map<String, String> extras = new TreeMap<>();
                    for (String key : intent.getExtras().keySet()) {
                        Object value = intent.getExtras().get(key);
                        extras.put(key.replace("com.jaltatia.endpoint.platform.", ""),
                                value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value));
                    }
                    return extras.toString();
                })
                .collect(Collectors.toList());
        // Clearing makes each call return only what was sent since the last one, so a call used
        // only to discard earlier broadcasts shapes later checks.
        shadowOf(context).clearBroadcastIntents();
        return result;
    }

    private static String stateChange(String type, String status, String reason, boolean retry) {
        // The expected extras of a service-state broadcast, with keys in the same sorted order as
        // sent() gives.
        return "{reason=" + reason + ", retry=" + retry + ", serviceType=" + type + ", status=" + status + "}";
    }

    private String leds() {
        // Idles first so LED intents still queued on the main looper reach the receiver; the five
        // states are joined in id order.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(" ", ledStates);
    }

    private StubUser createUser() {
        StubUser user = new StubUser();
        user.userId = "1234";
        user.callService = new StubCallService();
        user.voiceMessagingService = new StubVoiceMessagingService();
        // onUserCreated is private on Client; once it runs, the service's registration, call and
        // voicemail listeners are attached to the stub's services.
        ReflectionHelpers.callInstanceMethod(client, "onUserCreated", ClassParameter.from(User.class, user));
        return user;
    }

    @Test
    public void initializeOnADeskPhoneOnceThenReadConfigurationAfterThreeSeconds() throws Exception {
        ShadowBuild.setProduct("Pixel");
        // A product that is not a desk phone is refused before any argument is checked, even when
        // all are null.
        assertThrows(InvalidPlatformException.class, () -> DeskPhoneServiceLibrary.initialize(null, null, null, null));
        ShadowBuild.setProduct("K175");
        Client client = new Client(context);
        // Context, app listener and client may not be null; every call here passes null as the
        // fourth argument.
        assertThrows(NullPointerException.class, () -> DeskPhoneServiceLibrary.initialize(null, app, client, null));
        assertThrows(NullPointerException.class, () -> DeskPhoneServiceLibrary.initialize(context, null, client, null));
        assertThrows(NullPointerException.class, () -> DeskPhoneServiceLibrary.initialize(context, app, null, null));
        // Refused calls leave no service behind.
        assertNull(DeskPhoneServiceLibrary.getDeskPhoneService());

        DeskPhoneService service = DeskPhoneServiceLibrary.initialize(context, app, client, null);
        assertSame(service, DeskPhoneServiceLibrary.getDeskPhoneService());
        // A second initialize fails while a service exists.
        assertThrows(IllegalStateException.class, () -> DeskPhoneServiceLibrary.initialize(context, app, client, null));

        // Nothing happens for 2999 ms of looper time; at 3000 ms the first configuration read
        // starts, telling the app it is initialised and then giving it the masked configuration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(Collections.emptyList(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        awaitEvents(2);
        assertEquals(Arrays.asList("initialised", "config " + MASKED_CONFIG), events);
        // Two watchdog registrations have been broadcast by this point.
        assertEquals(2, sent("jaltatia.intent.action.WATCHDOG_REGISTER").size());
        // The credentials are read and given as a login only after the app finishes the
        // configuration step.
        completion.onFinish();
        awaitEvents(3);
        assertEquals("login " + CREDENTIALS, last());
    }

    @Test
    public void platformIntentsReachTheReceiverDeclaredInTheManifest() throws Exception {
        // Before the service starts, only the manifest's declaration registers the receiver.
        Set<String> actions = new HashSet<>();
        // Receivers declared in the manifest are among the registered receivers before start; the
        // actions of their filters are gathered into one set.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof DeskPhoneEventsBroadcastReceiver) {
                wrapper.intentFilter.actionsIterator().forEachRemaining(actions::add);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(ACTION + "CONFIG_CHANGED", ACTION + "LOGIN_SIGNAL", ACTION + "LOGOUT_SIGNAL",
                ACTION + "RESTART")), actions);
    }

    @Test
    public void receiverMapsEachActionToItsCommand() throws Exception {
        start();
        // Before the delayed first read, a login signal reads the credentials at once.
        signal("LOGIN_SIGNAL");
        awaitEvents(1);
        assertEquals("login " + CREDENTIALS, last());
        completion.onFinish();
        // The first configuration read also sends onInitialised, just before the configuration.
        signal("CONFIG_CHANGED");
        awaitEvents(3);
        assertEquals(Arrays.asList("initialised", "config " + MASKED_CONFIG), events.subList(1, 3));
        completion.onFinish();
        // RESTART reads the configuration again and then, once the app finishes that step, the
        // credentials.
        signal("RESTART");
        awaitEvents(4);
        assertEquals("config " + MASKED_CONFIG, last());
        completion.onFinish();
        awaitEvents(5);
        assertEquals("login " + CREDENTIALS, last());
        // The logout event is already there when the broadcast returns, with no waiting.
        signal("LOGOUT_SIGNAL");
        assertEquals("logout", last());

        // Once the product no longer matches a desk phone, platform signals are ignored.
        ShadowBuild.setProduct("Pixel");
        signal("LOGOUT_SIGNAL");
        assertEquals(6, events.size());
    }

    @Test
    public void platformSignalReadsTheSocketAndTheAppGetsTheMaskedConfiguration() throws Exception {
        start();
        signal("CONFIG_CHANGED");
        awaitEvents(2);
        assertEquals("config " + MASKED_CONFIG, last());
        // The configuration read also passes the PKCS12 certificate and password, unmasked, to the
        // native identity call.
        assertEquals(Collections.singletonList("MIIKcert/secret"), identity);
        // The state stays IN_PROGRESS until the app finishes the configuration step.
        assertEquals("IN_PROGRESS", state());

        // A login signal during that step is queued: the state becomes PENDING and no event is
        // sent yet.
        signal("LOGIN_SIGNAL");
        assertEquals("PENDING", state());
        assertEquals(2, events.size());
        completion.onFinish();
        awaitEvents(3);
        assertEquals("login " + CREDENTIALS, last());
        assertEquals("IN_PROGRESS", state());
        completion.onFinish();
        shadowOf(Looper.getMainLooper()).idle();
        // With both steps finished and nothing queued, the state is READY.
        assertEquals("READY", state());
    }

    @Test
    public void requestsQueueWhileBusyTimeOutAfterFiveMinutesAndOnlyQueueWhilePaused() throws Exception {
        // The provider names this app as the active phone app.
        ConfigurationProxyProvider provider = Robolectric.setupContentProvider(ConfigurationProxyProvider.class,
                "com.jaltatia.endpoint.providers.configurationproxy");
        provider.values.put("ActiveCsdkBasedPhoneApp", context.getPackageName());
        start();
        // Right after start, before any configuration read, pause and resume are both refused.
        assertThrows(IllegalStateException.class, service::pauseConfigurationEvents);
        assertThrows(IllegalStateException.class, service::resumeConfigurationEvents);

        signal("CONFIG_CHANGED");
        awaitEvents(2);
        // A change and a login arriving while the first change is still in progress are queued,
        // which shows as PENDING.
        signal("CONFIG_CHANGED");
        signal("LOGIN_SIGNAL");
        assertEquals("PENDING", state());
        // The app never finishes the first step; 5 minutes less 1 ms of looper time change
        // nothing, and the last millisecond times the step out and starts the queued configuration
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusMillis(1));
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        awaitEvents(3);
        assertEquals("config " + MASKED_CONFIG, last());
        // The queued login follows once the configuration step is finished.
        completion.onFinish();
        awaitEvents(4);
        assertEquals("login " + CREDENTIALS, last());
        completion.onFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("READY", state());

        // While paused, a change is held rather than run, even past the five-minute limit; resume
        // then starts it.
        service.pauseConfigurationEvents();
        signal("CONFIG_CHANGED");
        assertEquals("PAUSED", state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(4, events.size());
        service.resumeConfigurationEvents();
        awaitEvents(5);
        assertEquals("config " + MASKED_CONFIG, last());
        // Pausing during a step does not stop it from finishing, but the state stays PAUSED until
        // resume, which goes to READY because nothing is queued.
        service.pauseConfigurationEvents();
        completion.onFinish();
        assertEquals("PAUSED", state());
        service.resumeConfigurationEvents();
        assertEquals("READY", state());
    }

    @Test
    public void credentialsAreMaskedWhateverTheLineEnding() throws Exception {
        start();
        // LF endings and a password with a space: masking replaces each whole value and keeps the
        // line endings and order.
        deliver(DeskPhoneSocketAction.READ_CONFIGURATION, "SET PKCS12PASSWORD pw 1\nSET PKCS12_IDENTITY_CERT abc\nSET SIPDOMAIN d\n");
        assertEquals("config SET PKCS12PASSWORD [MASKED PASSWORD]\nSET PKCS12_IDENTITY_CERT [MASKED CERTIFICATES]\nSET SIPDOMAIN d\n",
                last());
        // The identity gets the full password, space included.
        assertEquals(Collections.singletonList("abc/pw 1"), identity);
    }

    @Test
    public void monitorReportsMissingConfigurationAndCredentialsAndSetsTheIdentity() throws Exception {
        start();
        // Drops the broadcasts sent during start, so only those caused below are compared.
        sent(STATE_CHANGE);
        // The credentials carry a username with an HA1 but the configuration has no SIP controller
        // list, so SIP is reported as missing configuration; UL is reported as missing
        // credentials.
        deliver(DeskPhoneSocketAction.READ_CONFIGURATION, "SET SIPDOMAIN example.com\nSET PKCS12PASSWORD pw\n"
                + "SET PKCS12_IDENTITY_CERT cert\nSET SSOENABLED 1\nSET ESMSSO 1\nSET ESMENABLED 1\n");
        deliver(DeskPhoneSocketAction.READ_CREDENTIALS, "SET SIPUSERNAME 1234\nSET SIPHA1 abcd\nSET SSOUSERID me\n");
        // Both failures are sent as not retryable, SIP first and then UL.
        assertEquals(Arrays.asList(stateChange("SIP", "FAIL", "MISSING_CONFIGURATION", false),
                stateChange("UL", "FAIL", "MISSING_CREDENTIALS", false)), sent(STATE_CHANGE));

        // CONFIG without its password line, and a username with a password: nothing is reported.
        deliver(DeskPhoneSocketAction.READ_CONFIGURATION, CONFIG.replace("SET PKCS12PASSWORD secret\n", ""));
        deliver(DeskPhoneSocketAction.READ_CREDENTIALS, "SET SIPUSERNAME 1234\nSET SIPPASSWORD pw\n");
        assertEquals(Collections.emptyList(), sent(STATE_CHANGE));
        // A configuration with both certificate and password sets the identity; one without the
        // password clears it.
        assertEquals(Arrays.asList("cert/pw", "cleared"), identity);
    }

    @Test
    public void monitorRulesForMissingConfiguration() throws Exception {
        start();
        sent(STATE_CHANGE);
        // SSO flags count only when exactly 1, and a service needs both its SSO and enabled flags.
        deliver(DeskPhoneSocketAction.READ_CONFIGURATION, "SET SIPDOMAIN d\nSET SIP_CONTROLLER_LIST c\n"
                + "SET SSOENABLED 1\nSET ESMSSO 2\nSET ESMENABLED 1\nSET ACSSSO 1\n");
        // Only a username arrives, so nothing is reported despite the SSO flags.
        deliver(DeskPhoneSocketAction.READ_CREDENTIALS, "SET SIPUSERNAME 1234\n");
        assertEquals(Collections.emptyList(), sent(STATE_CHANGE));
        // A username without password or HA1 is not checked against the SIP configuration, and the
        // anonymous user needs no unified credentials.
        deliver(DeskPhoneSocketAction.READ_CONFIGURATION, "SET SSOENABLED 1\nSET ACSSSO 1\nSET ACSENABLED 1\n");
        deliver(DeskPhoneSocketAction.READ_CREDENTIALS, "SET SIPUSERNAME 1234\n");
        deliver(DeskPhoneSocketAction.READ_CREDENTIALS, "SET SIPUSERNAME anonymous\nSET SIPHA1 abcd\n");
        // The UL report comes from the plain username, and the SIP report from the anonymous
        // user's HA1 line.
        assertEquals(Arrays.asList(stateChange("UL", "FAIL", "MISSING_CREDENTIALS", false),
                stateChange("SIP", "FAIL", "MISSING_CONFIGURATION", false)), sent(STATE_CHANGE));
        // Once registered, a configuration without SIP settings is reported at once, but not for
        // the anonymous user.
        StubUser user = createUser();
        // The successful registration leaves the monitor registered for the rest of the test.
        user.registrationListeners.get(0).onUserRegistrationSuccessful(user, new SignalingServer("sip.example.com"));
        sent(STATE_CHANGE);
        // The last credentials are still the anonymous user's, so a configuration without SIP
        // settings is not reported.
        deliver(DeskPhoneSocketAction.READ_CONFIGURATION, "SET SIPDOMAIN d\n");
        assertEquals(Collections.emptyList(), sent(STATE_CHANGE));
        // After a plain username arrives, the same configuration is reported at once.
        deliver(DeskPhoneSocketAction.READ_CREDENTIALS, "SET SIPUSERNAME 1234\n");
        deliver(DeskPhoneSocketAction.READ_CONFIGURATION, "SET SIPDOMAIN d\n");
        assertEquals(Collections.singletonList(stateChange("SIP", "FAIL", "MISSING_CONFIGURATION", false)), sent(STATE_CHANGE));
    }

    @Test
    public void registrationEventsFromTheEngineBecomeServiceStateBroadcasts() throws Exception {
        start();
        StubUser user = createUser();
        // Creating the user attaches exactly one registration listener.
        assertEquals(1, user.registrationListeners.size());
        UserRegistrationListener registration = user.registrationListeners.get(0);
        SignalingServer server = new SignalingServer("sip.example.com");
        sent(STATE_CHANGE);
        // LED intents are cleared too, so the LED list below holds only those caused by
        // unregistration.
        sent("com.jaltatia.endpoint.platform.LED_CONTROL");

        registration.onUserRegistrationSuccessful(user, server);
        // Four callbacks give two broadcasts: one success, and one failure with the error from the
        // failure callback and retry true.
        registration.onUserRegistrationSuccessful(user, new SignalingServer("esg-name.invalid.net"));
        registration.onUserRegistrationFailed(user, server, new RegistrationException(RegistrationError.AUTHENTICATION_ERROR));
        registration.onUserAllRegistrationsFailed(user, true);
        assertEquals(Arrays.asList(stateChange("SIP", "SUCCESS", "UNDEFINED", false),
                stateChange("SIP", "FAIL", "AUTHENTICATION_ERROR", true)), sent(STATE_CHANGE));

        // Each payload part is sent as a SIP success with a data extra: the UTF-8 part as text,
        // the US-ASCII part as raw bytes; an empty list sends nothing.
        registration.onRegistrationResponsePayloadReceived(user, Arrays.asList(
                new MessageBodyPart("UTF-8", "<status/>".getBytes(StandardCharsets.UTF_8)),
                new MessageBodyPart("US-ASCII", new byte[] {104, -1})), server);
        registration.onRegistrationResponsePayloadReceived(user, Collections.emptyList(), server);
        assertEquals(Arrays.asList("{data=<status/>, serviceType=SIP, status=SUCCESS}",
                "{data=[104, -1], serviceType=SIP, status=SUCCESS}"), sent(STATE_CHANGE));

        // Unregistration turns all five LEDs off, ids 0 to 4 in order.
        registration.onUserUnregistrationInProgress(user, server);
        List<String> leds = new ArrayList<>();
        for (int id = 0; id < 5; id++) {
            leds.add("{id=" + id + ", status_off_time_interval=1, status_on_time_interval=0}");
        }
        assertEquals(leds, sent("com.jaltatia.endpoint.platform.LED_CONTROL"));

        // Removing the user detaches the registration listener.
        ReflectionHelpers.callInstanceMethod(client, "onUserRemoved", ClassParameter.from(User.class, user));
        assertEquals(Collections.emptyList(), user.registrationListeners);
    }

    @Test
    public void hookKeysUpdateTheHandsetManagerAndHardButtonsReachTheApp() throws Exception {
        start();
        List<String> hooks = new ArrayList<>();
        service.getHandsetManager().addHandsetHookListener(new HandsetHookListener() {
            @Override
            public void onHandsetOffHook(HandsetType handsetType) {
                hooks.add("off " + handsetType);
            }

            @Override
            public void onHandsetOnHook(HandsetType handsetType) {
                hooks.add("on " + handsetType);
            }
        });
        // Key codes 1001 and 1003 are the wired handset and the USB headset.
        key(KeyEvent.ACTION_UP, 1001);
        key(KeyEvent.ACTION_UP, 1003);
        assertEquals(EnumSet.of(HandsetType.WIRED_HANDSET, HandsetType.WIRED_USB_HEADSET), service.getHandsetManager().getOffHookHandsets());
        key(KeyEvent.ACTION_DOWN, 1001);
        // Mute reaches the app as key down and key up; KEYCODE_A is no hard button and is dropped.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MUTE);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MUTE);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertEquals(EnumSet.of(HandsetType.WIRED_USB_HEADSET), service.getHandsetManager().getOffHookHandsets());
        // The hook listener and the app both see each hook change, in the same order.
        assertEquals(Arrays.asList("off WIRED_HANDSET", "off WIRED_USB_HEADSET", "on WIRED_HANDSET"), hooks);
        assertEquals(Arrays.asList("offHook WIRED_HANDSET", "offHook WIRED_USB_HEADSET", "onHook WIRED_HANDSET",
                "keyDown MUTE", "keyUp MUTE"), events);
    }

    @Test
    public void cordlessHookWithoutAWirelessHandsetConflicts() throws Exception {
        start();
        // Off hook is recorded but not told to the app; on hook is told but leaves the manager as it was.
        key(KeyEvent.ACTION_UP, 1000);
        assertEquals(EnumSet.of(HandsetType.CORDLESS_HANDSET), service.getHandsetManager().getOffHookHandsets());
        key(KeyEvent.ACTION_DOWN, 1000);
        assertEquals(EnumSet.of(HandsetType.CORDLESS_HANDSET), service.getHandsetManager().getOffHookHandsets());
        key(KeyEvent.ACTION_UP, 1002);
        // Only the cordless on hook and the later wired headset off hook reach the app.
        assertEquals(Arrays.asList("onHook CORDLESS_HANDSET", "offHook WIRED_HEADSET"), events);
    }

    @Test
    public void activeSdkPhoneAppComesFromThePlatformProviderAndPlatformUtils() throws Exception {
        ConfigurationProxyProvider provider = Robolectric.setupContentProvider(ConfigurationProxyProvider.class,
                "com.jaltatia.endpoint.providers.configurationproxy");
        // With no provider value, this app is not the active phone app.
        assertFalse(DeskPhonePlatformUtils.isActiveSDKPhoneApp());
        provider.values.put("ActiveCsdkBasedPhoneApp", context.getPackageName());
        start();
        assertTrue(DeskPhonePlatformUtils.isActiveSDKPhoneAppOnDeskPhone());
        // The service still reports true after the provider names another app.
        provider.values.put("ActiveCsdkBasedPhoneApp", "another.app");
        assertTrue(service.isActiveSdkPhoneApp());

        assertTrue(DeskPhonePlatformUtils.isDeskPhoneModel());
        ShadowBuild.setProduct("phone");
        ShadowBuild.setDevice("K155");
        // When the product does not match, the device name can still identify a desk phone.
        assertTrue(DeskPhonePlatformUtils.isDeskPhoneModel());
        ShadowBuild.setManufacturer("jaltatia");
        // The manufacturer must match in case as well.
        assertFalse(DeskPhonePlatformUtils.isDeskPhoneModel());

        // Camera availability follows the FEATURE_CAMERA_ANY system feature.
        assertFalse(DeskPhonePlatformUtils.isCameraAvailable(context));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(DeskPhonePlatformUtils.isCameraAvailable(context));

        File eth0 = new File("/sys/class/net/eth0/address");
        // Expects the host's eth0 address when it is readable, otherwise the fixed
        // 02:00:00:00:00:00.
        assertEquals(eth0.canRead() ? new String(Files.readAllBytes(eth0.toPath())).trim() : "02:00:00:00:00:00",
                DeskPhonePlatformUtils.getDeviceMacAddress());
    }

    @Test
    public void settingsFileParserAndLogWithTheClientsLevel() throws Exception {
        DeskPhoneSettingsFileParser parser = new DeskPhoneSettingsFileParser();
        // Lines starting ## are skipped and the GET line adds no entry. Spaces around keys and
        // values are dropped, a SET with no value maps to an empty string, a repeated key keeps
        // its last value, and both CRLF and LF endings parse.
        parser.parseStream(new ByteArrayInputStream(("## comment\r\nSET SIPDOMAIN example.com\r\n  SET DISPLAY  Front desk \n"
                + "GET more.txt\nSET EMPTY\nSET SIPDOMAIN example.org\n").getBytes(StandardCharsets.UTF_8)));
        Map<String, String> expected = new HashMap<>();
        expected.put("SIPDOMAIN", "example.org");
        expected.put("DISPLAY", "Front desk");
        expected.put("EMPTY", "");
        assertEquals(expected, parser.getSettingsMap());

        List<String> logged = new ArrayList<>();
        // With a listener set, Log messages go to it, filtered by the client's log level: at INFO
        // a debug line is dropped.
        DeskPhoneServiceLibrary.setLogListener((level, tag, message) -> logged.add(level + " " + tag + " " + message));
        Client.setLogLevel(Client.LogLevel.INFO);
        start();
        logged.clear();
        Log.i("shown");
        Log.d("hidden");
        // A throwable is added after a newline, as its toString.
        Log.w("failed", new IllegalStateException("x"));
        assertEquals(Arrays.asList("INFO DeskPhoneServices shown",
                "WARNING DeskPhoneServices failed\njava.lang.IllegalStateException: x"), logged);

        // Without a listener, messages go to Android's log under the DeskPhoneServices tag.
        DeskPhoneServiceLibrary.setLogListener(null);
        ShadowLog.clear();
        Log.e("to logcat");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("DeskPhoneServices").get(0);
        assertEquals(android.util.Log.ERROR, item.type);
        assertEquals("to logcat", item.msg);
    }

    @Test
    public void callVoicemailAndDeviceEventsSetTheLeds() throws Exception {
        start();
        StubUser user = createUser();
        StubCallService calls = (StubCallService) user.callService;
        StubVoiceMessagingService voicemail = (StubVoiceMessagingService) user.voiceMessagingService;
        // Once the user exists, all LEDs are off.
        assertEquals("OFF OFF OFF OFF OFF", leds());
        voicemail.listeners.get(0).onMessageWaitingStatusChanged(voicemail, new VoiceMessagingStatusParameters(true));
        // Message waiting with no call lights LED 0 steadily.
        assertEquals("ON OFF OFF OFF OFF", leds());

        // An incoming call alerts, then is answered on the platform's route, the RJ9 headset.
        StubCall call = new StubCall();
        call.incoming = true;
        call.state = CallState.ALERTING;
        calls.calls.add(call);
        calls.listeners.forEach(listener -> listener.onIncomingCallReceived(calls, call));
        // An alerting incoming call makes LED 0 blink over the waiting message.
        assertEquals("BLINK OFF OFF OFF OFF", leds());
        call.state = CallState.ESTABLISHED;
        calls.activeCall = call;
        call.listeners.forEach(listener -> listener.onCallEstablished(call));
        // Once established, LED 0 shows the waiting message again and the headset LED lights for
        // the RJ9 route.
        assertEquals("ON ON OFF OFF OFF", leds());
        call.audioMuted = true;
        call.listeners.forEach(listener -> listener.onCallAudioMuteStatusChanged(call, true));
        service.getAudioInterface().setUserRequestedDevice(AudioDevice.speaker);
        // Mute lights audio mute, and choosing the speaker moves the route LED from headset to
        // speaker.
        assertEquals("ON OFF ON ON OFF", leds());

        call.state = CallState.ENDED;
        calls.activeCall = null;
        call.listeners.forEach(listener -> listener.onCallEnded(call, null));
        calls.calls.remove(call);
        calls.listeners.forEach(listener -> listener.onCallRemoved(calls, call));
        // With the call gone, only the message-waiting LED stays on.
        assertEquals("ON OFF OFF OFF OFF", leds());
    }

    @Test
    public void configurationWaitsForTheLastLocalCallAndAHeldBackLogoutIsSentWhenItEnds() throws Exception {
        start();
        StubUser user = createUser();
        StubCallService calls = (StubCallService) user.callService;
        StubCall call = new StubCall();
        call.state = CallState.ESTABLISHED;
        calls.calls.add(call);
        calls.listeners.forEach(listener -> listener.onCallCreated(calls, call));
        // An established local call pauses configuration handling at once.
        assertEquals("PAUSED", state());
        signal("CONFIG_CHANGED");
        // The change signal is held, so the app gets no configuration.
        assertEquals(Collections.singletonList("initialised"), events);

        UserRegistrationListener registration = user.registrationListeners.get(0);
        registration.onUserRegistrationFailed(user, new SignalingServer("sip.example.com"),
                new RegistrationException(RegistrationError.SERVER_ENDED_ERROR));
        registration.onUserAllRegistrationsFailed(user, true);
        // A server-ended failure during the local call is held back too.
        assertEquals(Collections.emptyList(), sent(STATE_CHANGE));
        call.state = CallState.ENDED;
        call.listeners.forEach(listener -> listener.onCallEnded(call, null));
        // Ending the call releases the held failure, sent as not retryable even though the
        // callback passed true.
        assertEquals(Collections.singletonList(stateChange("SIP", "FAIL", "SERVER_ENDED_ERROR", false)), sent(STATE_CHANGE));
        calls.calls.remove(call);
        calls.listeners.forEach(listener -> listener.onCallRemoved(calls, call));
        // Removing the call resumes configuration, which runs the held read.
        awaitEvents(2);
        assertEquals("config " + MASKED_CONFIG, last());
    }

    @Test
    public void microphoneIsAskedForWhileACallIsActive() throws Exception {
        start();
        StubCallService calls = (StubCallService) createUser().callService;
        StubCall call = new StubCall();
        calls.listeners.forEach(listener -> listener.onActiveCallChanged(calls, call));
        calls.listeners.forEach(listener -> listener.onActiveCallChanged(calls, null));
        String microphone = "com.jaltatia.android.deskphoneservices.action.MICROPHONE_";
        // An active call broadcasts MICROPHONE_NEEDED, and no active call MICROPHONE_NOT_NEEDED;
        // other broadcasts are filtered out by prefix.
        assertEquals(Arrays.asList("NEEDED", "NOT_NEEDED"), shadowOf(context).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(action -> action.startsWith(microphone)).map(action -> action.substring(microphone.length()))
                .collect(Collectors.toList()));
    }

    @Test
    public void vantageHandlerListsPicksAndRoutesTheDevices() throws Exception {
        start();
        DefaultVantageAudioDeviceHandler handler = DefaultVantageAudioDeviceHandler.createDefaultVantageAudioDeviceHandler(context, client, service);
        List<String> heard = new ArrayList<>();
        handler.addAudioDeviceChangeListener(new AudioDeviceChangeListener() {
            @Override
            public void onAudioDeviceListChanged(Collection<AudioDevice> devices) {
                heard.add(devices.size() + " devices");
            }

            @Override
            public void onAudioDeviceChanged(AudioDevice device, boolean success) {
                heard.add(device + " " + success);
            }
        });
        // The wired handset's cradle is fitted; its handset is listed only while off hook.
        broadcast(new Intent(CRADLE).putExtra("com.jaltatia.endpoint.platform.extra.CRADLE_TYPE", 1));
        // Cradle type 1 is the wired handset's; on hook, only the RJ9 headset and the speaker are
        // listed.
        assertEquals(new HashSet<>(Arrays.asList(RJ9, AudioDevice.speaker)), handler.getAvailableAudioDevices());
        key(KeyEvent.ACTION_UP, 1001);
        assertEquals(new HashSet<>(Arrays.asList(RJ9, AudioDevice.speaker, HANDSET)), handler.getAvailableAudioDevices());
        // Each hook type picks its own device, and no hook type falls back to the speaker.
        assertEquals(HANDSET, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_HANDSET));
        assertEquals(RJ9, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_HEADSET));
        assertEquals(AudioDevice.speaker, handler.pickAudioDeviceForCallStart(null));
        assertEquals(Arrays.asList("2 devices", "3 devices", "3 devices", "3 devices", "3 devices"), heard);

        // The user's choice is routed, told to the listeners and, in a call, shown on the LEDs.
        StubCallService calls = (StubCallService) createUser().callService;
        calls.activeCall = new StubCall();
        heard.clear();
        // During a call the pick is routed through the voice_device audio parameter, reported as
        // successful and shown on the speaker LED.
        handler.setUserRequestedDevice(AudioDevice.speaker);
        assertEquals(Collections.singletonList("Speaker (SPEAKER) true"), heard);
        assertEquals("voice_device=Speaker", audioManager.getParameters("voice_device"));
        assertEquals("OFF OFF ON OFF OFF", leds());

        // HandsetType maps, in declaration order, to these device types, and each maps back to
        // itself; the speaker has no handset type.
        assertEquals(Arrays.asList(AudioDevice.Type.WIRELESS_HANDSET, AudioDevice.Type.HANDSET, AudioDevice.Type.RJ9_HEADSET,
                AudioDevice.Type.USB_HEADSET), Arrays.stream(HandsetType.values()).map(AudioDeviceUtil::getAudioDeviceTypeForHandset)
                .collect(Collectors.toList()));
        for (HandsetType type : HandsetType.values()) {
            assertEquals(type, AudioDeviceUtil.getHandsetTypeForAudioDeviceType(AudioDeviceUtil.getAudioDeviceTypeForHandset(type)));
        }
        assertNull(AudioDeviceUtil.getHandsetTypeForAudioDevice(AudioDevice.speaker));
    }

    @Test
    public void ledsFollowTheCallStateAndTheDevice() throws Exception {
        start();
        StubCallService calls = (StubCallService) createUser().callService;
        StubCall call = new StubCall();
        call.audioMuted = true;
        calls.calls.add(call);
        calls.initiatingCall = true;
        // An outgoing call not yet addressed lights the route's LED while a call is being set up.
        calls.listeners.forEach(listener -> listener.onCallCreated(calls, call));
        // With no route set yet, the headset LED lights and audio mute is not shown.
        assertEquals("OFF ON OFF OFF OFF", leds());
        // Each row gives the active_device parameter, the call state and the LEDs expected. A HELD
        // or ALERTING call lights no route LED, the wired handset route never does, and audio mute
        // stays lit because the call is muted.
        String[][] cases = {
                {"Speaker", "REMOTE_ALERTING", "OFF OFF ON ON OFF"},
                {"RJ9Headset", "ESTABLISHED", "OFF ON OFF ON OFF"},
                {"RJ9Headset", "HELD", "OFF OFF OFF ON OFF"},
                {"WiredHeadset", "FAILED", "OFF ON OFF ON OFF"},
                {"WiredHandset", "ESTABLISHED", "OFF OFF OFF ON OFF"},
                {"Speaker", "ALERTING", "OFF OFF OFF ON OFF"},
                {"Speaker", "IDLE", "OFF OFF ON ON OFF"}};
        for (String[] route : cases) {
            // The service reads the active route from this parameter when the active call changes.
            audioManager.setParameters("active_device=" + route[0]);
            call.state = CallState.valueOf(route[1]);
            calls.listeners.forEach(listener -> listener.onActiveCallChanged(calls, call));
            assertEquals(route[0] + " " + route[1], route[2], leds());
        }
        // Video received only is shown as video mute, until the call sends video again.
        call.state = CallState.ESTABLISHED;
        call.videoMode = VideoMode.RECEIVE_ONLY;
        call.videoChannels = Collections.singletonList(new StubVideoChannel());
        calls.listeners.forEach(listener -> listener.onActiveCallChanged(calls, call));
        // An established call that only receives video lights the video mute LED.
        assertEquals("OFF OFF ON ON ON", leds());
        call.videoMode = VideoMode.SEND_RECEIVE;
        call.listeners.forEach(listener -> listener.onCallVideoChannelsUpdated(call, call.videoChannels));
        assertEquals("OFF OFF ON ON OFF", leds());

        List<String> shown = new ArrayList<>();
        // Picks each device type in turn and records the headset and speaker LEDs: headsets of
        // every kind light LED 1, speakers LED 2, handsets neither.
        for (AudioDevice.Type type : AudioDevice.Type.values()) {
            service.getAudioInterface().setUserRequestedDevice(new AudioDevice(type, "", type.name()));
            String[] states = leds().split(" ");
            shown.add(type + " " + states[1] + " " + states[2]);
        }
        assertEquals(Arrays.asList("HANDSET OFF OFF", "SPEAKER OFF ON", "WIRED_HEADSET ON OFF", "BLUETOOTH_HEADSET ON OFF",
                "WIRELESS_HANDSET OFF OFF", "USB_HEADSET ON OFF", "RJ9_HEADSET ON OFF", "WIRED_SPEAKER OFF ON"), shown);
        // A pick the media side refuses leaves the LEDs as they were.
        assertFalse(service.getAudioInterface().setUserRequestedDevice(null));
        assertEquals("OFF OFF ON ON OFF", leds());
    }

    @Test
    public void messageWaitingBlinksWhileACallAlertsOrIsIgnoredThenShowsTheVoicemail() throws Exception {
        start();
        StubUser user = createUser();
        StubCallService calls = (StubCallService) user.callService;
        StubVoiceMessagingService voicemail = (StubVoiceMessagingService) user.voiceMessagingService;
        StubCall call = new StubCall();
        call.incoming = true;
        call.state = CallState.ALERTING;
        calls.calls.add(call);
        calls.listeners.forEach(listener -> listener.onIncomingCallReceived(calls, call));
        call.state = CallState.IGNORED;
        // The call is ignored but still listed, so message waiting blinks rather than staying on.
        call.listeners.forEach(listener -> listener.onCallIgnored(call));
        voicemail.listeners.get(0).onMessageWaitingStatusChanged(voicemail, new VoiceMessagingStatusParameters(true));
        assertEquals("BLINK", leds().split(" ")[0]);

        // A user with voice messaging and no call service: the status alone sets the LED.
        StubUser voicemailOnly = new StubUser();
        StubVoiceMessagingService messages = new StubVoiceMessagingService();
        voicemailOnly.voiceMessagingService = messages;
        // A user with no call service still gets the voicemail listener.
        ReflectionHelpers.callInstanceMethod(client, "onUserCreated", ClassParameter.from(User.class, voicemailOnly));
        messages.listeners.get(0).onMessageWaitingStatusChanged(messages, new VoiceMessagingStatusParameters(true));
        assertEquals("ON", leds().split(" ")[0]);
    }

    @Test
    public void aServerEndedFailureWaitsOnlyForLocalCallsAndOnlyUntilRegisteredAgain() throws Exception {
        start();
        StubUser user = createUser();
        StubCallService calls = (StubCallService) user.callService;
        UserRegistrationListener registration = user.registrationListeners.get(0);
        SignalingServer server = new SignalingServer("sip.example.com");
        Runnable serverEnded = () -> {
            registration.onUserRegistrationFailed(user, server, new RegistrationException(RegistrationError.SERVER_ENDED_ERROR));
            registration.onUserAllRegistrationsFailed(user, false);
        };
        String failure = stateChange("SIP", "FAIL", "SERVER_ENDED_ERROR", false);
        StubCall remote = new StubCall();
        remote.remote = true;
        remote.state = CallState.ESTABLISHED;
        calls.calls.add(remote);
        // A remote call does not hold the failure back; it is broadcast at once.
        serverEnded.run();
        assertEquals(Collections.singletonList(failure), sent(STATE_CHANGE));

        StubCall first = new StubCall();
        StubCall second = new StubCall();
        // Two local calls are created, and the failure that follows is held while they are up.
        for (StubCall call : Arrays.asList(first, second)) {
            call.state = CallState.ESTABLISHED;
            calls.calls.add(call);
            calls.listeners.forEach(listener -> listener.onCallCreated(calls, call));
        }
        serverEnded.run();
        // Registering again replaces the held failure, so when the first call ends only the
        // success is sent, though the second call is still up.
        registration.onUserRegistrationSuccessful(user, server);
        first.state = CallState.ENDED;
        first.listeners.forEach(listener -> listener.onCallEnded(first, null));
        assertEquals(Collections.singletonList(stateChange("SIP", "SUCCESS", "UNDEFINED", false)), sent(STATE_CHANGE));
    }

    @Test
    public void headsetsAreOrderedByUseAndTheRj9HeadsetCanBeTheDefault() throws Exception {
        start();
        DefaultVantageAudioDeviceHandler handler = DefaultVantageAudioDeviceHandler.createDefaultVantageAudioDeviceHandler(context, client, service);
        AudioDevice usb = new AudioDevice(AudioDevice.Type.USB_HEADSET, "7", "USB");
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker), false);
        // The second list adds USB, making it the headset connected last.
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker, usb), false);
        // The headset connected last comes first, then the one the user picked last.
        assertEquals(usb, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_HEADSET));
        // A user pick moves the RJ9 headset ahead for either headset hook type.
        handler.setUserRequestedDevice(RJ9);
        assertEquals(RJ9, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_USB_HEADSET));
        handler.setUserRequestedDevice(usb);
        assertEquals(usb, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_HEADSET));
        // While set, the RJ9-default setting comes ahead of the usage order; clearing it brings
        // back USB.
        handler.setRJ9HeadsetDefaultAudioDevice(true);
        assertEquals(RJ9, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_USB_HEADSET));
        handler.setRJ9HeadsetDefaultAudioDevice(false);
        assertEquals(usb, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_HEADSET));
        // With USB removed, the RJ9 headset is the only headset left.
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker), false);
        assertEquals(RJ9, handler.pickAudioDeviceForCallStart(HandsetType.WIRED_HEADSET));
    }

    @Test
    public void duringACallTheAudioMovesOnRemovalAdditionAndHooks() throws Exception {
        start();
        DefaultVantageAudioDeviceHandler handler = DefaultVantageAudioDeviceHandler.createDefaultVantageAudioDeviceHandler(context, client, service);
        List<String> heard = new ArrayList<>();
        handler.addAudioDeviceChangeListener(new AudioDeviceChangeListener() {
            @Override
            public void onAudioDeviceListChanged(Collection<AudioDevice> devices) {
            }

            @Override
            public void onAudioDeviceChanged(AudioDevice device, boolean success) {
                heard.add(device.getName());
            }
        });
        StubCallService calls = (StubCallService) createUser().callService;
        calls.activeCall = new StubCall();
        broadcast(new Intent(CRADLE).putExtra("com.jaltatia.endpoint.platform.extra.CRADLE_TYPE", 1));
        handler.getAvailableAudioDevices();
        // The handset lifted is added and takes the audio; put down while it has it, it is removed.
        key(KeyEvent.ACTION_UP, 1001);
        key(KeyEvent.ACTION_DOWN, 1001);
        // The lifted handset takes the audio, and putting it down while it has the audio moves the
        // audio to the speaker.
        assertEquals(Arrays.asList("Handset", "Speaker"), heard);

        // The media engine's device lists: two devices added at once take nothing; a Bluetooth
        // headset removed gives way to another headset, any other device to the speaker.
        AudioDevice usb = new AudioDevice(AudioDevice.Type.USB_HEADSET, "7", "USB");
        AudioDevice bluetooth = new AudioDevice(AudioDevice.Type.BLUETOOTH_HEADSET, "00:00:00:00:00:07", "BT");
        heard.clear();
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker, usb, bluetooth), false);
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker, usb), true);
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker), true);
        // A single device added during a call takes the audio.
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker, bluetooth), false);
        // With no active call, a newly added device does not take the audio.
        calls.activeCall = null;
        handler.onAudioDeviceListChanged(Arrays.asList(RJ9, AudioDevice.speaker, bluetooth, usb), false);
        assertEquals(Arrays.asList("USB", "Speaker", "BT"), heard);
    }
}
