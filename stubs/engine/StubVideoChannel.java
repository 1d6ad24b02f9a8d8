package engine;

import com.jaltatia.clientservices.call.MediaDirection;
import com.jaltatia.clientservices.call.VideoChannel;

/**
 * Stands in for a video channel of an engine call: the directions the test sets.
 */
public class StubVideoChannel implements VideoChannel {
    public MediaDirection requestedDirection;
    public MediaDirection negotiatedDirection;

    @Override
    public MediaDirection getRequestedDirection() {
        return requestedDirection;
    }

    @Override
    public MediaDirection getNegotiatedDirection() {
        return negotiatedDirection;
    }
}
