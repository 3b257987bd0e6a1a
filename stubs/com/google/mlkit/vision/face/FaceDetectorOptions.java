// Stand-in for ML Kit's FaceDetectorOptions (ML Kit is not served): the stand-in detector reads none.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int PERFORMANCE_MODE_FAST = 1, LANDMARK_MODE_ALL = 2, CLASSIFICATION_MODE_ALL = 2, CONTOUR_MODE_ALL = 2;

    /**
     * Setters drop their modes, unlike ML Kit's Builder.
     */
    public static class Builder {

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            return this;
        }

        public Builder setClassificationMode(int mode) {
            return this;
        }

        public Builder setContourMode(int mode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
