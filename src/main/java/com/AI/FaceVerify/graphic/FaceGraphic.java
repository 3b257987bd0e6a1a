/*
 * Draws one face's bounding box as a green outline, 4 pixels wide, on a GraphicOverlay. updateFace
 * stores the latest Face and asks the overlay to redraw, and the overlay's onDraw then calls draw.
 */
package com.AI.FaceVerify.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.mlkit.vision.face.Face;

public class FaceGraphic {

    private final GraphicOverlay overlay;
    private final Paint paint = new Paint();
    private Face face;

    public FaceGraphic(GraphicOverlay overlay) {
        this.overlay = overlay;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void updateFace(Face face) {
        this.face = face;
        overlay.postInvalidate();
    }

    public void draw(Canvas canvas) {
        if (face != null) {
            // The box is drawn in the Face's own coordinates, with no scaling or mirroring to fit
            // the view.
            canvas.drawRect(face.getBoundingBox(), paint);
        }
    }
}
