/*
 * Robolectric tests for the verification processor and its helpers, fed with photos from a shared
 * faces folder and with camera frames made from bitmaps. Every tip and result the processor's
 * callback receives goes into events, in arrival order, and each test asserts that sequence.
 * Idling the main looper after each frame runs the work queued there before the next frame is
 * sent.
 */
package com.AI.FaceVerify.verify;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.camera.core.CameraStandIn;

import com.AI.FaceVerify.graphic.GraphicOverlay;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.action.ActionTypeRecord;
import app.action.BoundedList;
import convert.ImageConverter;
import detector.FaceBox;
import detector.MtcnnDetector;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyProcessorTest {

    /**
     * Holds Integer tips and Boolean results mixed, across every processor built in one test.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * A blank, fully transparent 120×90 bitmap, used where no face should be found.
     */
    private final Bitmap plain = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);

    /**
     * A null name uses the blank bitmap. Action mode is set on the field directly, and the timeout
     * started by hand, because licenceCheckAndInitialize shows that the builder path leaves
     * mActionMode false.
     */
    private FaceVerifyProcessor processor(String base, boolean actionMode) throws IOException {
        FaceVerifyProcessor processor = VerifyExample.processor(base == null ? plain : photo(base), false, events::add);
        if (actionMode) {
            processor.mActionMode = true;
            processor.startTimeout();
        }
        return processor;
    }

    private static Bitmap photo(String name) throws IOException {
        return VerifyExample.photo("../shared/faces/person-" + name + ".jpg");
    }

    private void frames(FaceVerifyProcessor processor, String... photos) throws IOException {
        for (String name : photos) {
            processor.processFrame(CameraStandIn.frame(name == null ? plain : photo(name), 0));
            // Runs everything queued on the main looper before the next frame is sent.
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * One face with box 10,20–60,80, all head angles 0 and no smile value. Both eye values equal
     * eyes, and the lip contours are gap apart in y: upper lip at 50, lower lip at 50 + gap.
     */
    private static List<Face> face(Float eyes, float gap) {
        return List.of(new Face(new Rect(10, 20, 60, 80), 0, 0, 0, null, eyes, eyes,
                List.of(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, List.of(new PointF(0, 50))),
                        new FaceContour(FaceContour.LOWER_LIP_TOP, List.of(new PointF(0, 50 + gap)))), List.of()));
    }

    @Test
    public void verification() throws IOException {
        frames(processor("a-1", false), "a-2", "a-3", "a-2");
        frames(processor("a-1", false), "c-1", "c-1", "c-1", "c-1", "c-1", "c-1", "c-1");
        frames(processor(null, false), (String) null);
        // All three processors write to the same list, so the order of the three calls is part of
        // the expected sequence.
        assertEquals(List.of(true, false, -3), events);
    }

    @Test
    public void liveness() throws IOException {
        FaceVerifyProcessor processor = processor("a-1", true);
        // Fixes the first two actions as 2 and 0, so the expected tips are known.
        processor.mActionSequence[0] = 2;
        processor.mActionSequence[1] = 0;
        // Queues six faces on FaceDetector.nextFrames in this order: eyes open then closed, then
        // mouth gaps of 5, 12, 20 and 0 with no eye values.
        FaceDetector.nextFrames.addAll(List.of(face(0.9f, 0), face(0.1f, 0), face(null, 5), face(null, 12), face(null, 20), face(null, 0)));
        frames(processor, "a-3", "a-3", "a-3", "a-3");
        // Two frames overlap: the second's result arrives after the first's finished both actions.
        processor.processFrame(CameraStandIn.frame(photo("a-3"), 0));
        frames(processor, "a-3", "a-2", "a-3");
        // Checked exactly: tips 2 and 0, then 666, the match result, and a second 666.
        assertEquals(List.of(2, 2, 0, 0, 0, 666, true, 666), events);
    }

    @Test
    public void timeoutStopsFramesAlsoAfterReleaseCallback() throws IOException {
        FaceVerifyProcessor processor = processor(null, true), released = processor(null, true);
        released.releaseCallback();
        // Advancing the clock 10 seconds runs the timeouts that processor() started for both
        // instances.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        frames(processor, (String) null);
        // Exactly one event, -2, is expected from both processors and the later frame together,
        // and released still marks itself timed out.
        assertEquals(List.of(-2), events);
        assertTrue(released.isTimeout);
    }

    @Test
    public void licenceCheckAndInitialize() {
        // Building with action mode on shows a fixed toast and leaves mActionMode false.
        FaceVerifyProcessor processor = VerifyExample.processor(plain, true, events::add);
        assertEquals("This is a Demo,more? +Wechat:facedemo_contact", ShadowToast.getTextOfLatestToast());
        assertFalse(processor.mActionMode);
        processor.mActionIndex = 2;
        // initialize must reset mActionIndex to 0.
        processor.initialize();
        assertEquals(0, processor.mActionIndex);
    }

    @Test
    public void overlayDrawsTheLatestFaceBox() throws IOException {
        FaceVerifyProcessor processor = processor(null, false);
        GraphicOverlay overlay = processor.overlay = new GraphicOverlay(RuntimeEnvironment.getApplication());
        processor.processFaces(face(null, 0));
        processor.processFaces(face(null, 0));
        // Two calls leave one graphic, so each call replaces the overlay's graphic rather than
        // adding another.
        assertEquals(1, overlay.graphics.size());
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // Point (10, 50) lies on the left edge of box 10,20–60,80, inside the 4-pixel green
        // stroke.
        assertEquals(Color.GREEN, drawn.getPixel(10, 50));
    }

    private static List<ActionTypeRecord> records(Float... values) {
        List<ActionTypeRecord> records = new ArrayList<>();
        for (Float value : values) {
            records.add(new ActionTypeRecord(0, value));
        }
        return records;
    }

    @Test
    public void actionRules() {
        assertTrue(ActionEvaluator.checkMouthOpen(records(null, 0f, 1f)));
        // -1 is undecided, so -1 then 1 never records a closed mouth.
        assertFalse(ActionEvaluator.checkMouthOpen(records(-1f, 1f)));
        assertTrue(ActionEvaluator.checkSmile(records(null, 0.1f, 0.9f)));
        assertFalse(ActionEvaluator.checkSmile(records(0.1f, 0.5f)));
        assertTrue(ActionEvaluator.checkEyeBlink(records(null, 0.9f, 0.1f)));
        assertFalse(ActionEvaluator.checkEyeBlink(records(0.5f, 0.1f)));
        assertTrue(ActionEvaluator.checkHeadShake(records(null, -25f, 25f)));
        assertFalse(ActionEvaluator.checkHeadShake(records(-25f, -30f)));
        assertTrue(ActionEvaluator.checkNod(records(null, -9f, 9f)));
        // A single value can meet only one of the two thresholds.
        assertFalse(ActionEvaluator.checkNod(records(9f)));
        BoundedList<Integer> list = new BoundedList<>(2);
        for (int i = 1; i <= 3; i++) {
            list.add(i);
        }
        // With capacity 2, adding 1, 2 and 3 drops the oldest value, leaving 2 and 3.
        assertEquals(List.of(2, 3), list);
    }

    @Test
    public void detectionAndImageRules() throws IOException {
        // Loads the real network files from the application's assets.
        MtcnnDetector detector = new MtcnnDetector(RuntimeEnvironment.getApplication().getAssets());
        for (String name : new String[]{"a-1", "a-2", "a-3", "b-1", "b-2", "c-1"}) {
            assertEquals(name, 1, detector.detect(photo(name), 100).size());
        }
        // Nothing is found in the blank bitmap, even at the smaller minimum size of 30.
        assertEquals(0, detector.detect(plain, 30).size());
        FaceBox box = new FaceBox(new int[]{10, 20, 30, 60}, 1, null);
        box.square();
        box.clamp(35, 50);
        // {10, 20, 30, 60} squares to {0, 20, 40, 60}, then clamps to {0, 20, 35, 50}.
        assertEquals(new Rect(0, 20, 35, 50), box.toRect());
        int red = Color.RED, blue = Color.BLUE, upright[] = new int[8];
        // A 4×2 image in which each row is red, red, blue, blue, so the left half is red and the
        // right half blue.
        Bitmap bitmap = Bitmap.createBitmap(new int[]{red, red, blue, blue, red, red, blue, blue}, 4, 2, Bitmap.Config.ARGB_8888);
        // Rotating 90 degrees clockwise makes the image 2 wide and 4 tall, with the red half on
        // top, so the first four pixels are red.
        ImageConverter.toBitmap(CameraStandIn.frame(bitmap, 90)).getPixels(upright, 0, 2, 0, 0, 2, 4);
        for (int i = 0; i < 8; i++) {
            // A tolerance of 3 allows for rounding in the round trip to YUV and back.
            assertEquals(i < 4 ? 255 : 0, Color.red(upright[i]), 3);
            assertEquals(i < 4 ? 0 : 255, Color.blue(upright[i]), 3);
        }
    }
}
