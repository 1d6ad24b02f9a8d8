package engine;

import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.user.User;
import com.jaltatia.clientservices.user.UserRegistrationListener;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a user that the engine creates: its id, its services and its registration
 * listeners. The test plays the engine by calling the listeners.
 */
public class StubUser implements User {
    public String userId = "";
    public CallService callService;
    public VoiceMessagingService voiceMessagingService;
    public final List<UserRegistrationListener> registrationListeners = new CopyOnWriteArrayList<>();

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public CallService getCallService() {
        return callService;
    }

    @Override
    public VoiceMessagingService getVoiceMessagingService() {
        return voiceMessagingService;
    }

    @Override
    public void addRegistrationListener(UserRegistrationListener listener) {
        registrationListeners.add(listener);
    }

    @Override
    public void removeRegistrationListener(UserRegistrationListener listener) {
        registrationListeners.remove(listener);
    }
}
