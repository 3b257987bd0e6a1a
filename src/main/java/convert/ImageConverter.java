/*
 * Converts a camera frame to a Bitmap. Each pixel is built from its own luma sample and the chroma
 * samples of its 2×2 block, all read through the planes' row and pixel strides, then turned into
 * RGB with full-range YCbCr coefficients and clamped. The finished image is rotated by the frame's
 * rotation degrees.
 */
package convert;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

public class ImageConverter {

    /** The YUV_420_888 frame as an upright ARGB_8888 Bitmap; null for another format. */
    public static Bitmap toBitmap(ImageProxy image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            return null;
        }
        int w = image.getWidth(), h = image.getHeight();
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        int[] argb = new int[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int y = sample(planes[0], r, c);
                // The chroma planes are half size in each direction, so row and column are halved;
                // subtracting 128 centres U and V on zero.
                int u = sample(planes[1], r / 2, c / 2) - 128, v = sample(planes[2], r / 2, c / 2) - 128;
                // Example: Y 76, U 0 and V 127 give red 76 + 178 = 254 and green 76 − 91 = −15,
                // which clamps to 0.
                argb[r * w + c] = 0xff000000 | channel(y + 1.402f * v) << 16
                        | channel(y - 0.34414f * u - 0.71414f * v) << 8 | channel(y + 1.772f * u);
            }
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getImageInfo().getRotationDegrees());
        // With a 90 or 270 degree matrix, createBitmap sizes the result to the rotated bounds, so
        // width and height swap; true turns on filtering.
        return Bitmap.createBitmap(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), 0, 0, w, h, matrix, true);
    }

    private static int sample(ImageProxy.PlaneProxy plane, int row, int column) {
        // The absolute get leaves the buffer's position unchanged, and & 255 turns the signed byte
        // into 0..255.
        return plane.getBuffer().get(row * plane.getRowStride() + column * plane.getPixelStride()) & 255;
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
