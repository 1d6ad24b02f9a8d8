package engine;

import com.jaltatia.clientservices.voicemessaging.VoiceMessagingService;
import com.jaltatia.clientservices.voicemessaging.VoiceMessagingServiceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the engine's voice messaging service: its listeners, which the test calls as the
 * engine would.
 */
public class StubVoiceMessagingService implements VoiceMessagingService {
    public final List<VoiceMessagingServiceListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(VoiceMessagingServiceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(VoiceMessagingServiceListener listener) {
        listeners.remove(listener);
    }
}
