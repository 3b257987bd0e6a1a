// Stand-in for CameraX's ImageProxy (CameraX is not served): only the members ImageConverter calls.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy {
    int getFormat();
    int getWidth();
    int getHeight();
    PlaneProxy[] getPlanes();
    ImageInfo getImageInfo();

    interface PlaneProxy {
        ByteBuffer getBuffer();
        int getRowStride();
        int getPixelStride();
    }

    interface ImageInfo {
        int getRotationDegrees();
    }
}
