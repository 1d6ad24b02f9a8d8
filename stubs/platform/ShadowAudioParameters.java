package platform;

import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stands in for the platform audio HAL's parameters behind AudioManager.setParameters and
 * getParameters (Robolectric's own shadow wants a trailing ';' and answers null): it keeps the
 * key=value pairs set and returns "key=value" for a key, or "" for a key never set. Setting
 * voice_device also sets active_device, as the HAL reports the device it routed there.
 */
@Implements(AudioManager.class)
public class ShadowAudioParameters extends ShadowAudioManager {
    private final Map<String, String> values = new HashMap<>();

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        for (String pair : keyValuePairs.split(";")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                values.put(keyValue[0], keyValue[1]);
                if (keyValue[0].equals("voice_device")) {
                    values.put("active_device", keyValue[1]);
                }
            }
        }
    }

    @Implementation
    @Override
    protected String getParameters(String key) {
        return values.containsKey(key) ? key + "=" + values.get(key) : "";
    }
}
