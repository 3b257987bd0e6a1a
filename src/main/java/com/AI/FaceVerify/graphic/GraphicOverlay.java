/*
 * A View that holds a list of FaceGraphic objects and draws each, in insertion order, whenever the
 * view redraws. add and clear change the list and then call postInvalidate, which schedules that
 * redraw and may be called from a thread other than the UI thread.
 */
package com.AI.FaceVerify.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay extends View {

    public final List<FaceGraphic> graphics = new ArrayList<>();

    public GraphicOverlay(Context context) {
        super(context);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        graphics.clear();
        postInvalidate();
    }

    public void add(FaceGraphic graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (FaceGraphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
