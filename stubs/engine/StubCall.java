/*
 * Each getter returns its public field unchanged, and the listener list is copy-on-write, so a
 * listener may add or remove itself while the test loops over it.
 */
package engine;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallListener;
import com.jaltatia.clientservices.call.CallState;
import com.jaltatia.clientservices.call.VideoChannel;
import com.jaltatia.clientservices.call.VideoMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a call that the engine creates: the state the test sets and the listeners it
 * calls as the engine would.
 */
public class StubCall implements Call {
    public CallState state = CallState.IDLE;
    public boolean remote;
    public boolean incoming;
    public boolean audioMuted;
    public VideoMode videoMode = VideoMode.NONE;
    public List<VideoChannel> videoChannels;
    public String remoteAddress = "";
    public String remoteNumber = "";
    public final List<CallListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(CallListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(CallListener listener) {
        listeners.remove(listener);
    }

    @Override
    public CallState getState() {
        return state;
    }

    @Override
    public boolean isRemote() {
        return remote;
    }

    @Override
    public boolean isIncoming() {
        return incoming;
    }

    @Override
    public boolean isAudioMuted() {
        return audioMuted;
    }

    @Override
    public VideoMode getVideoMode() {
        return videoMode;
    }

    @Override
    public List<VideoChannel> getVideoChannels() {
        return videoChannels;
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String getRemoteNumber() {
        return remoteNumber;
    }
}
