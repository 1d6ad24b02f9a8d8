package platform;

import android.media.Image;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the camera's image memory behind ImageReader's images: Robolectric's own shadow
 * gives an image its size but no planes. This one gives each image three YUV 4:2:0 planes (Y at full
 * size, U and V at half width and height), so that getPlanes() works.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowSurfaceImagePlanes extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws ClassNotFoundException {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false,
                image.getClass().getClassLoader());
        Object planes = Array.newInstance(planeClass, 3);
        for (int i = 0; i < 3; i++) {
            int width = (i == 0) ? image.getWidth() : image.getWidth() / 2;
            int height = (i == 0) ? image.getHeight() : image.getHeight() / 2;
            Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, width),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(width * height))));
        }
        return planes;
    }
}
