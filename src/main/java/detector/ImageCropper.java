/*
 * Crops a bitmap to a region given as left, top, right and bottom, first clipping that region to
 * the bitmap's bounds.
 */
package detector;

import android.graphics.Bitmap;

public class ImageCropper {

    public static Bitmap crop(Bitmap bitmap, int[] region) {
        int left = Math.max(region[0], 0), top = Math.max(region[1], 0);
        int right = Math.min(region[2], bitmap.getWidth()), bottom = Math.min(region[3], bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
