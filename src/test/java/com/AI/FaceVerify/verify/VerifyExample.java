/*
 * Shared helpers for the tests: one reads a photo from a file path, the other builds a processor
 * whose callback passes every tip and result to a Consumer. The test method below is the runnable
 * example, driven by system properties.
 */
package com.AI.FaceVerify.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/** The example: hands eight frames, cycling through -Dlive's photos, to a processor for -Dbase. */
@RunWith(RobolectricTestRunner.class)
public class VerifyExample {

    static Bitmap photo(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            // decodeStream returns null when the file is not an image it can decode.
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * The context is Robolectric's application and no overlay is set. Tips arrive as Integer and
     * results as Boolean, so a consumer can tell them apart by type.
     */
    static FaceVerifyProcessor processor(Bitmap base, boolean actionMode, Consumer<Object> events) {
        return new FaceVerifyProcessor(new FaceProcessBuilder(RuntimeEnvironment.getApplication())
                .setBaseBitmap(base).setActionMode(actionMode).setProcessCallBack(new ProcessCallBack() {
                    @Override
                    public void onProcessTips(int tip) {
                        events.accept(tip);
                    }

                    @Override
                    public void onCompleted(boolean isMatched) {
                        events.accept(isMatched);
                    }
                }));
    }

    @Test
    public void verify() throws IOException {
        // Action mode is off, and each event is printed with a prefix chosen by its type.
        FaceVerifyProcessor processor = processor(photo(System.getProperty("base")), false,
                event -> System.out.println((event instanceof Integer ? "tip " : "completed ") + event));
        // -Dlive must hold one or more comma-separated photo paths.
        String[] live = System.getProperty("live").split(",");
        for (int i = 0; i < 8; i++) {
            // i % live.length cycles the list, so two paths give frames 1, 2, 1, 2 and so on.
            processor.processFrame(CameraStandIn.frame(photo(live[i % live.length]), 0));
        }
    }
}
