// Stand-in for ML Kit's Face (ML Kit is not served): carries the values given to its constructor.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

public class Face {

    private final Rect boundingBox;
    private final float headEulerAngleX, headEulerAngleY, headEulerAngleZ;
    private final Float smilingProbability, leftEyeOpenProbability, rightEyeOpenProbability;
    private final List<FaceContour> contours;
    private final List<FaceLandmark> landmarks;

    /**
     * ML Kit's Face has no public constructor; this stub takes every value as an argument, so
     * tests can build faces with chosen boxes, probabilities and contours.
     */
    public Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY, float headEulerAngleZ, Float smilingProbability,
                Float leftEyeOpenProbability, Float rightEyeOpenProbability, List<FaceContour> contours, List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.contours = contours;
        this.landmarks = landmarks;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    // Null: the options FaceVerifyProcessor builds do not enable tracking.
    public Integer getTrackingId() {
        return null;
    }

    public List<FaceContour> getAllContours() {
        return contours;
    }

    public FaceContour getContour(int type) {
        return contours.stream().filter(c -> c.getFaceContourType() == type).findFirst().orElse(null);
    }

    public FaceLandmark getLandmark(int type) {
        return landmarks.stream().filter(l -> l.landmarkType == type).findFirst().orElse(null);
    }
}
