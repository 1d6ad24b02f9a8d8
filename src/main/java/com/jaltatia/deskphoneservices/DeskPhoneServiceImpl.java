/*
 * Connects desk-phone platform events and a communications Client to the app's
 * DeskPhoneEventListener. Configuration and login requests arrive through deskphoneCommandHandler
 * and pass through a small configuration state machine with a FIFO of deferred actions. When
 * allowed, the data is read from the platform socket and handed to the listener together with
 * completionHandler, whose onFinish returns the machine to READY and replays the next queued
 * action. Registration and client callbacks update the configuration monitor and the call-actions
 * controller, and broadcast service-state intents. The controllers those callbacks use are built
 * in useClient, the same step that attaches clientListener to the client.
 */
package com.jaltatia.deskphoneservices;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatia.clientservices.client.Client;
import com.jaltatia.clientservices.client.ClientListener;
import com.jaltatia.clientservices.common.MessageBodyPart;
import com.jaltatia.clientservices.common.SignalingServer;
import com.jaltatia.clientservices.media.AudioDevice;
import com.jaltatia.clientservices.media.AudioInterface;
import com.jaltatia.clientservices.user.RegistrationError;
import com.jaltatia.clientservices.user.RegistrationException;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.user.UserRegistrationListener;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketAction;
import com.jaltatia.deskphoneservices.socket.DeskPhoneSocketReader;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class DeskPhoneServiceImpl implements DeskPhoneServiceInternal {
    /**
     * Registration events from a server whose hostname equals this value are treated as HTTP and
     * not reported; any other hostname counts as SIP.
     */
    private static final String DEFAULT_HTTP_SERVER_IN_CSDK = "esg-name.invalid.net";
    /**
     * 300 * 1000 = 300000 ms, five minutes: the longest a queued request may wait before
     * clearPendingTask forces the machine back to READY.
     */
    private static final long MAX_PENDING_STATE_MILLIS = 300 * 1000;
    /**
     * Delay in milliseconds (3 s) before the fallback posted by initialize checks whether a
     * configuration change has arrived.
     */
    private static final int WAIT_FOR_CONFIG_INTENT = 3000;

    /**
     * The two platform requests that can be deferred in pendingActionsQueue and later replayed by
     * performPendingAction.
     */
    private enum ActionType {
        CONFIGURE,
        LOGIN
    }

    @NonNull
    private final HandsetManagerImpl handsetManager = new HandsetManagerImpl();
    @NonNull
    private final FeatureControl featureControl;
    @NonNull
    private final DeskPhoneEventListener deskPhoneEventListener;
    @NonNull
    private final DeskphoneConfigurationMonitor deskphoneConfigurationMonitor;
    @NonNull
    private final Context context;
    @NonNull
    private final Handler handler;
    private final AudioInterfaceWrapper audioInterface;
    private DeskPhoneCallActionsController deskPhoneCallActionsController;
    private DeskPhoneAdminEventsController deskPhoneAdminEventsController;
    private MicrophoneNeededRequester microphoneNeededRequester;
    /**
     * Timeout runnable. It is non-null only while one is posted on handler, so repeated deferrals
     * share a single timeout.
     */
    @Nullable
    private Runnable clearPendingTask;
    /**
     * Moves from UNINITIALIZED to INITIALIZING in initialize, then to INITIALIZED on the first
     * configuration change.
     */
    @NonNull
    private DeskPhoneServiceState deskPhoneServiceState = DeskPhoneServiceState.UNINITIALIZED;
    /**
     * READY accepts a request. IN_PROGRESS means the listener is handling one, PENDING means
     * requests are queued under a timeout, and PAUSED is set by the app and queues requests
     * without a timeout.
     */
    @NonNull
    private ConfigurationState configurationState = ConfigurationState.READY;
    /**
     * Unbounded; addToPendingIntentQueue only logs the size before adding.
     */
    private final Queue<ActionType> pendingActionsQueue = new LinkedList<>();
    private DeskPhoneIdentityCredentialHandler deskPhoneIdentityCredentialHandler;
    /**
     * Holds the error of the latest per-server registration failure, reported once every
     * registration has failed.
     */
    @Nullable
    private RegistrationError lastError = RegistrationError.UNDEFINED;
    // either null (when DeskphoneServiceImpl got created and isActiveSdkPhoneApp() was NOT called)
    // or not-null (when isActiveSdkPhoneApp() was already called and isActivePhoneApp field got initialized)
    private Boolean isActivePhoneApp = null;

    private final DeskPhoneCommandHandler deskphoneCommandHandler = new DeskPhoneCommandHandler() {
        @Override
        public void onConfigurationChange() {
            // The first configuration change completes initialization, so
            // isDeskphoneServicesConfigured turns true and the delayed fallback in initialize does
            // nothing.
            if (deskPhoneServiceState == DeskPhoneServiceState.INITIALIZING) {
                registerWithPlatformWatchdogService();
                deskPhoneServiceState = DeskPhoneServiceState.INITIALIZED;
                deskPhoneEventListener.onInitialised();
                registerWithPlatformWatchdogService();
            }
            // When the machine is not READY, the request is queued instead and the socket read is
            // skipped until the request is replayed.
            if (triggerConfigurationIfPossible(ActionType.CONFIGURE)) {
                Log.i("Reading configuration data from platform");
                DeskPhoneSocketReader.readConfiguration(platformSocketDataListener);
            }
        }

        @Override
        public void onLogin() {
            // Login goes through the same gate, so a login that arrives while a configuration is
            // being handled waits in the queue.
            if (triggerConfigurationIfPossible(ActionType.LOGIN)) {
                DeskPhoneSocketReader.readCredentials(platformSocketDataListener);
            }
        }

        @Override
        public void onLogout() {
            deskPhoneEventListener.onLogout();
        }
    };

    private final CompletionHandler completionHandler = new CompletionHandler() {
        @Override
        public void onFinish() {
            Log.d("Application completed configuration");
            // Clears the timeout and, unless paused, returns to READY, which replays one queued
            // action.
            handleConfigurationFinished();
        }
    };

    private final UserRegistrationListener userRegistrationListener = new UserRegistrationListener() {
        @Override
        public void onUserRegistrationInProgress(User user, SignalingServer signalingServer) {
            // Do nothing
        }

        @Override
        public void onUserRegistrationSuccessful(User user, SignalingServer signalingServer) {
            deskphoneConfigurationMonitor.setVoipRegistered(true);
            // A success clears any force-logout error deferred by onUserAllRegistrationsFailed.
            deskPhoneCallActionsController.resetErrorPendingForForceLogout();
            if (isSIPSignalingServer(signalingServer)) {
                sendServiceStateChange(DeskPhoneServiceType.SIP, ServiceStatus.SUCCESS, RegistrationError.UNDEFINED, false);
            } else {
                Log.d("Registration success received for HTTP, ignoring");
            }
        }

        @Override
        public void onUserRegistrationFailed(User user, SignalingServer signalingServer, Exception exception) {
            // Keeps the failure's error so that onUserAllRegistrationsFailed can report it. The
            // cast expects every failure to be a RegistrationException.
            RegistrationException error = (RegistrationException) exception;
            lastError = error.getError();
        }

        @Override
        public void onUserAllRegistrationsSuccessful(User user) {
            //nothing to do here
        }

        @Override
        public void onUserAllRegistrationsFailed(User user, boolean retrying) {
            deskphoneConfigurationMonitor.setVoipRegistered(false);
            // With local VoIP calls still active, a SERVER_ENDED_ERROR is deferred in the
            // controller instead of being broadcast. Any other case broadcasts a SIP failure with
            // the retry flag.
            if (deskPhoneCallActionsController.hasActiveLocalVoIPCalls()
                    && lastError == RegistrationError.SERVER_ENDED_ERROR) {
                deskPhoneCallActionsController.setErrorPendingForForceLogout();
            } else {
                sendServiceStateChange(DeskPhoneServiceType.SIP, ServiceStatus.FAIL, lastError, retrying);
            }
        }

        @Override
        public void onUserUnregistrationInProgress(User user, SignalingServer signalingServer) {
            Log.d("onUserUnregistrationInProgress");
            deskphoneConfigurationMonitor.setVoipRegistered(false);
            deskPhoneCallActionsController.resetLeds(true);
        }

        @Override
        public void onUserUnregistrationSuccessful(User user, SignalingServer signalingServer) {
            Log.d("Unregistration successful for user: " + user.getUserId());
            deskphoneConfigurationMonitor.setVoipRegistered(false);
        }

        @Override
        public void onUserUnregistrationFailed(User user, SignalingServer signalingServer, Exception exception) {
        }

        @Override
        public void onUserUnregistrationComplete(User user) {
        }

        @Override
        public void onRegistrationResponsePayloadReceived(
                User user, List<MessageBodyPart> parts, SignalingServer signalingServer) {
            // Each part is broadcast as its own intent. A null or empty list sends nothing.
            if ((parts != null) && !parts.isEmpty()) {
                for (MessageBodyPart part : parts) {
                    context.sendBroadcast(createIntentForPayloadPart(part));
                }
            }
            Log.d("onRegistrationResponsePayloadReceived for user: " + user.getUserId());
        }
    };

    private final ClientListener clientListener = new ClientListener() {
        @Override
        public void onClientShutdown(Client client) {
            Log.d("Client shutdown: " + client);

            // Stop listening for client events
            client.removeListener(clientListener);
        }

        @Override
        public void onClientUserCreated(Client client, User user) {
            // Start listening for User registration events.
            Log.d("User created: " + user + " in " + client);
            // Attaching here is what routes every user's registration events to
            // userRegistrationListener.
            user.addRegistrationListener(userRegistrationListener);
        }

        @Override
        public void onClientUserRemoved(Client client, User user) {
            Log.d("User removed: " + user + " in " + client);
            user.removeRegistrationListener(userRegistrationListener);
        }

        @Override
        public void onIdentityCertificateEnrollmentFailed(Client client, int errorCode, String errorType, String message) {
        }
    };
    private final PlatformSocketDataListener platformSocketDataListener = new PlatformSocketDataListener() {
        @Override
        public void onPlatformSocketDataAvailable(@NonNull DeskPhoneSocketAction action, @NonNull String data) {
            // Configuration reaches the monitor raw, but the listener receives a copy with the
            // password and certificate masked. Credentials go to both unmasked.
            switch (action) {
                case READ_CONFIGURATION:
                    //update configuration state
                    deskphoneConfigurationMonitor.onNewConfiguration(data);
                    String maskedData = maskCredentials(data);
                    deskPhoneEventListener.onConfigurationChange(maskedData, completionHandler);
                    break;
                case READ_CREDENTIALS:
                    //update credentials and configuration state
                    deskphoneConfigurationMonitor.onNewLoginCredentials(data);
                    deskPhoneEventListener.onLogin(data, completionHandler);
                    break;
            }
        }
    };

    DeskPhoneServiceImpl(@NonNull Context context, @NonNull DeskPhoneEventListener listener,
            @Nullable FeatureControl featureControl) {
        // A null featureControl is replaced with a default FeatureControl, so the field is never
        // null.
        this.featureControl = (featureControl == null) ? new FeatureControl() : featureControl;
        this.deskPhoneEventListener = listener;
        this.context = context;
        // Bound to the main looper, so the fallback, the timeout and the pending-action replays
        // all run on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.deskphoneConfigurationMonitor = new DeskphoneConfigurationMonitor(this);
        audioInterface = new AudioInterfaceWrapper();

        DeskPhoneEventsBroadcastReceiver.registerIntentFilters(this.context);
    }

    /**
     * For example, "SET PKCS12PASSWORD abc" becomes "SET PKCS12PASSWORD [MASKED PASSWORD]". Text
     * after the matched line is kept unchanged.
     */
    @NonNull
    private String maskCredentials(@NonNull String data) {
        // Each pattern replaces only its first match. "." stops at the line end, so lines ending in
        // CRLF, in a bare LF or in nothing are masked alike and keep their ending.
        String maskedConfig = data.replaceFirst("(SET PKCS12PASSWORD) .*", "$1 [MASKED PASSWORD]");
        maskedConfig = maskedConfig.replaceFirst("(SET PKCS12_IDENTITY_CERT) .*", "$1 [MASKED CERTIFICATES]");
        return maskedConfig;
    }

    /**
     * Must run before pause/resume, which require INITIALIZED. useClient creates the controllers
     * that the registration callbacks use.
     */
    void initialize(@NonNull Client client) {
        deskPhoneServiceState = DeskPhoneServiceState.INITIALIZING;

        useClient(client);
        //read configuration and credentials from platform if this didn't happen yet
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs only if no configuration change arrived within 3 s and the package is not
                // the one isVantageBasic checks. The configure call moves READY to IN_PROGRESS, so
                // the login that follows finds the machine busy. It then posts the timeout, sets
                // PENDING and queues LOGIN until completionHandler reports that the configuration
                // is done.
                if (!isDeskphoneServicesConfigured() && !isVantageBasic()) {
                    //configure
                    deskphoneCommandHandler.onConfigurationChange();
                    //login
                    deskphoneCommandHandler.onLogin();
                }
            }
        }, WAIT_FOR_CONFIG_INTENT);
    }

    private boolean isDeskphoneServicesConfigured() {
        return deskPhoneServiceState == DeskPhoneServiceState.INITIALIZED;
    }

    private boolean isVantageBasic() {
        return context.getPackageName().equals("com.jaltatia.android.vantage.basic");
    }


    @Override
    @NonNull
    public HandsetManager getHandsetManager() {
        return handsetManager;
    }

    @Override
    @NonNull
    public AudioInterface getAudioInterface() {
        return audioInterface;
    }

    @Override
    @NonNull
    public DeskPhoneCommandHandler getDeskPhoneCommandHandler() {
        return deskphoneCommandHandler;
    }

    private boolean isPaused() {
        return configurationState == ConfigurationState.PAUSED;
    }

    private boolean isPendingAction() {
        return !pendingActionsQueue.isEmpty();
    }

    @NonNull
    private ActionType getPendingAction() {
        // remove() throws on an empty queue, so callers check isPendingAction first.
        return pendingActionsQueue.remove();
    }

    /**
     * Only the log level depends on the size: 5 or more queued entries log a warning.
     */
    private void addToPendingIntentQueue(@NonNull ActionType pendingIntent) {
        int numExisting = pendingActionsQueue.size();
        if (numExisting >= 5) {
            Log.w("Adding the platform intent to pending queue, which already has " + numExisting + " elements.");
        } else if (numExisting > 1) {
            Log.i("Adding the platform intent to pending queue, which already has " + numExisting + " elements.");
        } else if (numExisting > 0) {
            Log.i("Adding the platform intent to pending queue, which already has " + numExisting + " element.");
        } else {
            Log.i("Adding the platform intent to empty pending queue.");
        }
        pendingActionsQueue.add(pendingIntent);
    }

    private void setConfigurationState(@NonNull ConfigurationState newState) {
        // An unchanged state returns early, so setting READY while already READY does not replay
        // another action.
        if (configurationState == newState) {
            return;
        }
        Log.d("Transitioning from configuration state " + configurationState + " to " + newState);
        configurationState = newState;
        if (configurationState == ConfigurationState.READY) {
            processPendingConfiguration();
        }
    }

    private void processPendingConfiguration() {
        // The replay is posted rather than run inline, so it runs after the current state change
        // and outside the caller's lock. Each move to READY dequeues one action. That action moves
        // the state to IN_PROGRESS again, so the rest of the queue waits for the next finish.
        handler.post(new Runnable() {
            @Override
            public void run() {
                performPendingAction();
            }
        });
    }

    private void performPendingAction() {
        if (isPendingAction()) {
            switch (getPendingAction()) {
                case CONFIGURE:
                    deskphoneCommandHandler.onConfigurationChange();
                    break;
                case LOGIN:
                    deskphoneCommandHandler.onLogin();
                    break;
            }
        }
    }

    @Override
    public void onRemoteReboot() {
    }

    @Override
    public void onReloadConfiguration() {
    }

    @Override
    public synchronized boolean isActiveSdkPhoneApp() {
        // Computed once under the instance lock and cached. Later calls never consult the platform
        // again.
        if (isActivePhoneApp == null) {
            String appPackageName = context.getPackageName();
            String activeSdkPhoneApp = PlatformUtil.getParameter(context.getContentResolver(), "ActiveCsdkBasedPhoneApp");
            // True only when the platform parameter names this app's package. A missing parameter
            // gives false.
            isActivePhoneApp = appPackageName.equals(activeSdkPhoneApp);
            Log.i("isActiveSDKPhoneApp = " + isActivePhoneApp);
        }
        return isActivePhoneApp;
    }

    @Override
    public void updateCommunicationsClient(@NonNull Client cmClient) {
        Log.i("Client reference updated " + cmClient);
        // Rebuilds the controllers, the audio binding and the credential handler around the new
        // client.
        useClient(cmClient);
    }

    @Override
    public void sendServiceStateChange(@NonNull DeskPhoneServiceType deskPhoneServiceType, @NonNull ServiceStatus serviceStatus, @NonNull RegistrationError error, boolean retry) {
        sendServiceStateChange(deskPhoneServiceType, serviceStatus, error.toString(), retry);
    }

    @Override
    public void sendServiceStateChange(@NonNull DeskPhoneServiceType deskPhoneServiceType, @NonNull ServiceStatus serviceStatus, @NonNull String errorInfo, boolean retry) {
        PlatformUtil.sendServiceStateChangeIntent(context, deskPhoneServiceType, serviceStatus, errorInfo, retry);
    }

    @Override
    public void pauseConfigurationEvents() throws IllegalStateException {
        // Throws only when the service is not INITIALIZED and the platform reports the active SDK
        // phone app. Otherwise the pause goes ahead.
        throwErrorIfUninitialized();
        Log.i("Configuration processing paused");
        // While PAUSED, new requests are queued without a timeout. Finishing a configuration
        // leaves the state PAUSED.
        setConfigurationState(ConfigurationState.PAUSED);
    }

    @Override
    public void resumeConfigurationEvents() throws IllegalStateException {
        throwErrorIfUninitialized();
        Log.i("Configuration processing resumed");
        // Moving to READY replays one queued action.
        setConfigurationState(ConfigurationState.READY);
    }

    @Override
    public void handleOffHookEvent(@NonNull HandsetType handsetType) {
        Log.d("handleOffHookEvent " + handsetType);
        // The handset manager records off-hook even on a conflict. Only the listener call is
        // skipped.
        handsetManager.handsetOffHook(handsetType);
        if (isHookEventConflict(handsetType)) {
            return;
        }
        deskPhoneEventListener.offHook(handsetType);
    }

    @Override
    public void handleOnHookEvent(@NonNull HandsetType handsetType) {
        Log.d("handleOnHookEvent " + handsetType);
        // For on-hook the order is reversed: the listener is always told, and the handset manager
        // is updated only when there is no conflict.
        deskPhoneEventListener.onHook(handsetType);
        if (isHookEventConflict(handsetType)) {
            return;
        }
        handsetManager.handsetOnHook(handsetType);
    }

    private boolean isHookEventConflict(@NonNull HandsetType handsetType) {
        // A conflict happens only for a cordless handset while the audio devices list no wireless
        // handset.
        if ((HandsetType.CORDLESS_HANDSET == handsetType) && !isWirelessHandsetExists()) {
            Log.w("conflict: got BT off hook event but no BT is currently paired and connected");
            return true;
        }
        return false;
    }

    private boolean isWirelessHandsetExists() {
        if (audioInterface == null || audioInterface.getDevices() == null) {
            return false;
        }
        for (AudioDevice device : audioInterface.getDevices()) {
            if (AudioDevice.Type.WIRELESS_HANDSET == device.getType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleHardButtonEvent(HardButtonType button, int action) {

        // Only KeyEvent ACTION_UP and ACTION_DOWN reach the listener; any other value is logged.
        switch (action) {
            case KeyEvent.ACTION_UP:
                deskPhoneEventListener.onKeyUp(button);
                break;
            case KeyEvent.ACTION_DOWN:
                deskPhoneEventListener.onKeyDown(button);
                break;
            default:
                Log.w("Unexpected KeyEvent action " + action);
                break;
        }
    }

    @Override
    @NonNull
    public DeskPhoneIdentityCredentialHandler getDeskPhoneIdentityCredentialHandler() {
        return deskPhoneIdentityCredentialHandler;
    }

    private static boolean isSIPSignalingServer(@NonNull SignalingServer signalingServer) {
        return !DEFAULT_HTTP_SERVER_IN_CSDK.equals(signalingServer.getHostname());
    }

    /**
     * Returns true only when the caller may read now, and then the state is already IN_PROGRESS.
     * Otherwise the action is queued and false is returned. For example, a login arriving during
     * IN_PROGRESS posts the five-minute timeout, sets PENDING and queues LOGIN.
     */
    private synchronized boolean triggerConfigurationIfPossible(@NonNull ActionType actionType) {
        boolean isReady = (configurationState == ConfigurationState.READY);
        if (isReady) {
            setConfigurationState(ConfigurationState.IN_PROGRESS);
        } else {
            // A paused machine queues the action without changing state or starting a timeout.
            if (!isPaused()) {
                if (clearPendingTask == null) {
                    clearPendingTask = new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Application failed to complete configuration in time");
                            handleConfigurationFinished();
                        }
                    };
                    handler.postDelayed(clearPendingTask, MAX_PENDING_STATE_MILLIS);
                }
                setConfigurationState(ConfigurationState.PENDING);
            }
            addToPendingIntentQueue(actionType);
        }
        return isReady;
    }

    /**
     * Reached from completionHandler or from the timeout. The first path removes the posted
     * timeout so that it cannot fire later.
     */
    private synchronized void handleConfigurationFinished() {
        if (clearPendingTask != null) {
            handler.removeCallbacks(clearPendingTask);
            clearPendingTask = null;
        }
        // A paused machine stays paused, and its queue waits for resumeConfigurationEvents.
        if (!isPaused()) {
            setConfigurationState(ConfigurationState.READY);
        }
    }

    private void useClient(@NonNull Client client) {
        subscribeToCommunicationsPackage(client);
        deskPhoneCallActionsController = new DeskPhoneCallActionsController(context, client);
        deskPhoneAdminEventsController = new DeskPhoneAdminEventsController(context, client);

        microphoneNeededRequester = new MicrophoneNeededRequester(context, client);
        // Binds the wrapper to the new client's audio, so getAudioInterface keeps returning the
        // same object across client updates.
        audioInterface.setAudioInterface(client.getMediaEngine().getAudioInterface());
        audioInterface.setAudioDeviceSelectionListener(deskPhoneCallActionsController);
        deskPhoneIdentityCredentialHandler = new DeskPhoneIdentityCredentialHandler(context, client);
        // Copies the client's log level to this package's logger.
        Log.setLogLevel(Client.getLogLevel());

    }

    private void subscribeToCommunicationsPackage(@NonNull Client cmClient) {
        Log.d("Client created: " + cmClient);
        cmClient.addListener(clientListener);
    }

    private void sendRemoteReboot() {
    }

    private void sendReloadConfig() {
    }

    private void registerWithPlatformWatchdogService() {
        // Broadcast that registers this package with the platform watchdog, naming the restart
        // action it should use.
        Intent intent = new Intent();
        intent.setAction("jaltatia.intent.action.WATCHDOG_REGISTER");
        intent.putExtra("watchdog_restart_action", "com.jaltatia.endpoint.action.RESTART");
        intent.putExtra("watchdog_package_name", context.getPackageName());
        Log.i("Register with platform watchdog service");
        context.sendBroadcast(intent);
    }

    private void throwErrorIfUninitialized() throws IllegalStateException {
        // Throws only if both conditions hold. On other platforms an uninitialized service passes
        // silently.
        if (deskPhoneServiceState != DeskPhoneServiceState.INITIALIZED && DeskPhonePlatformUtils.isActiveSDKPhoneAppOnDeskPhone()) {
            throw new IllegalStateException("Can not pause configuration state: " + deskPhoneServiceState.name());
        }
    }

    @NonNull
    private static Intent createIntentForPayloadPart(@NonNull MessageBodyPart part) {
        String encoding = part.getEncoding();
        Charset charset;
        // An empty, null or unsupported encoding falls back to the platform default charset.
        if (TextUtils.isEmpty(encoding) || !Charset.isSupported(encoding)) {
            charset = Charset.defaultCharset();
        } else {
            charset = Charset.forName(encoding);
        }

        Intent intent = new Intent("com.jaltatia.endpoint.SERVICE_STATE_CHANGE");
        intent.putExtra("serviceType", DeskPhoneServiceType.SIP.toString());
        intent.putExtra("status", ServiceStatus.SUCCESS.toString());

        // Charset.decode replaces malformed bytes instead of throwing, so the encode attempt
        // decides whether the payload is sent as text or as raw bytes.
        CharBuffer cb = charset.decode(ByteBuffer.wrap(part.getData()));
        CharsetEncoder ce = charset.newEncoder();
        try {
            // encode consumes cb's position, so the extra below is built from a freshly decoded
            // buffer.
            ce.encode(cb);
            Log.d("payload data is a string");
            intent.putExtra("data", charset.decode(ByteBuffer.wrap(part.getData()))); //replace cb with new CharBuffer
        } catch (CharacterCodingException e) {
            Log.d("payload data is a byte[]");
            intent.putExtra("data", part.getData());
        }

        return intent;
    }
}
