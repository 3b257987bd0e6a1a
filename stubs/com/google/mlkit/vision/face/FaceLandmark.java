// Stand-in for ML Kit's FaceLandmark (ML Kit is not served): carries the values given to its constructor.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {

    /**
     * Differs from ML Kit's value.
     */
    public static final int LEFT_EAR = 1;

    final int landmarkType;
    private final PointF position;

    public FaceLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
