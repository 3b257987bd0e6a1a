/*
 * Fluent holder for the settings a verification processor is built from: a context, a base bitmap,
 * a graphic overlay, whether action mode is on, and the callback for tips and results. Each setter
 * stores one value and returns the same builder so calls can be chained, and each getter hands the
 * value back as stored. Nothing is checked, so any setter left uncalled leaves its field null, or
 * false for actionMode.
 */
package com.AI.FaceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;

import com.AI.FaceVerify.graphic.GraphicOverlay;

public class FaceProcessBuilder {

    /**
     * The context is the only value the constructor requires, and it cannot be replaced later.
     */
    private final Context context;
    private Bitmap baseBitmap;
    private GraphicOverlay graphicOverlay;
    private boolean actionMode;
    private ProcessCallBack processCallBack;

    public FaceProcessBuilder(Context context) {
        this.context = context;
    }

    public FaceProcessBuilder setBaseBitmap(Bitmap baseBitmap) {
        this.baseBitmap = baseBitmap;
        return this;
    }

    public FaceProcessBuilder setGraphicOverlay(GraphicOverlay graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
        return this;
    }

    public FaceProcessBuilder setActionMode(boolean actionMode) {
        this.actionMode = actionMode;
        return this;
    }

    public FaceProcessBuilder setProcessCallBack(ProcessCallBack processCallBack) {
        this.processCallBack = processCallBack;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getBaseBitmap() {
        return baseBitmap;
    }

    public GraphicOverlay getGraphicOverlay() {
        return graphicOverlay;
    }

    public boolean isActionMode() {
        return actionMode;
    }

    public ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }
}
