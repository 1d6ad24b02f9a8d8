package platform;

import android.hardware.camera2.CameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Stands in for the camera service's list of the characteristics a camera has: Robolectric's own
 * shadow stores values but its getKeys() fails, so this one lists the keys that were set.
 */
@Implements(CameraCharacteristics.class)
public class ShadowCameraCharacteristicsKeys extends ShadowCameraCharacteristics {

    private final List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();

    @Override
    public <T> void set(CameraCharacteristics.Key<T> key, T value) {
        super.set(key, value);
        keys.add(key);
    }

    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        return keys;
    }
}
