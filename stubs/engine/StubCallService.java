package engine;

import com.jaltatia.clientservices.call.Call;
import com.jaltatia.clientservices.call.CallService;
import com.jaltatia.clientservices.call.CallServiceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the engine's call service: the calls, the call in focus and the flags the test
 * sets, and the listeners the test calls as the engine would.
 */
public class StubCallService implements CallService {
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public Call activeCall;
    public boolean initiatingCall;
    public boolean heldCall;
    public final List<CallServiceListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(CallServiceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(CallServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Call getActiveCall() {
        return activeCall;
    }

    @Override
    public List<Call> getCalls() {
        return calls;
    }

    @Override
    public boolean hasInitiatingCall() {
        return initiatingCall;
    }

    @Override
    public boolean hasHeldCall() {
        return heldCall;
    }
}
