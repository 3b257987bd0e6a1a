// Stand-in for ML Kit's InputImage (ML Kit is not served): only the member FaceVerifyProcessor calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    /**
     * Ignores both arguments, unlike ML Kit, whose image holds them.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage();
    }
}
