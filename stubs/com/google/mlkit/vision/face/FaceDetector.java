// Stand-in for ML Kit's FaceDetector (ML Kit is not served). It detects nothing itself: each
// process() answers with the faces queued for the next frame, or none.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FaceDetector {

    public static final Queue<List<Face>> nextFrames = new LinkedList<>();

    /**
     * Ignores the image; the task completes at once.
     */
    public Task<List<Face>> process(InputImage image) {
        List<Face> faces = nextFrames.poll();
        return Tasks.forResult(faces != null ? faces : new ArrayList<>());
    }

    public void close() {
    }
}
