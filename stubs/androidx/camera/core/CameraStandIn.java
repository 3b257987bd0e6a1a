// Camera stand-in (the device is not rebuilt): turns a Bitmap into a YUV_420_888 frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class CameraStandIn {

    public static ImageProxy frame(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), cw = (w + 1) / 2;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h], u = new byte[cw * ((h + 1) / 2)], v = new byte[u.length];
        for (int i = 0; i < argb.length; i++) {
            int r = argb[i] >> 16 & 255, g = argb[i] >> 8 & 255, b = argb[i] & 255;
            y[i] = (byte) (0.299 * r + 0.587 * g + 0.114 * b + 0.5);
            int c = i / w / 2 * cw + i % w / 2;
            u[c] = (byte) (128 - 0.1687 * r - 0.3313 * g + 0.5 * b);
            v[c] = (byte) (128 + 0.5 * r - 0.4187 * g - 0.0813 * b);
        }
        ImageProxy.PlaneProxy[] planes = {plane(y, w), plane(u, cw), plane(v, cw)};
        return new ImageProxy() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return w; }
            public int getHeight() { return h; }
            public PlaneProxy[] getPlanes() { return planes; }
            public ImageInfo getImageInfo() { return () -> rotationDegrees; }
        };
    }

    private static ImageProxy.PlaneProxy plane(byte[] data, int rowStride) {
        return new ImageProxy.PlaneProxy() {
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
        };
    }
}
