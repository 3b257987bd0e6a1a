// Stand-in for ML Kit's FaceDetection (ML Kit is not served).
package com.google.mlkit.vision.face;

public class FaceDetection {

    /**
     * Options are ignored here.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
