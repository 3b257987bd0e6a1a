// Stand-in for ML Kit's FaceContour (ML Kit is not served): carries the values given to its constructor.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public class FaceContour {

    /**
     * These values differ from ML Kit's constants.
     */
    public static final int LEFT_EYE = 1;
    public static final int UPPER_LIP_BOTTOM = 2;
    public static final int LOWER_LIP_TOP = 3;

    private final int faceContourType;
    private final List<PointF> points;

    public FaceContour(int faceContourType, List<PointF> points) {
        this.faceContourType = faceContourType;
        this.points = points;
    }

    public int getFaceContourType() {
        return faceContourType;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
