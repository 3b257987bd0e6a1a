/*
 * Runs the three MTCNN networks as ONNX Runtime sessions. detect scales the image down through a
 * pyramid and runs P-Net on each level to propose candidates. refine then crops each survivor at
 * 24 pixels for R-Net and at 48 for O-Net, keeping only the confident ones. Non-maximum
 * suppression runs between stages. load and run are static, so FaceComparator also uses them for
 * its embedding model.
 */
package detector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtLoggingLevel;
import ai.onnxruntime.OrtSession;

/** MTCNN. A candidate is {x1, y1, x2, y2, score, dx1, dy1, dx2, dy2} and, after O-Net, ten landmarks. */
public class MtcnnDetector {

    /**
     * One runtime environment is shared by every session made here, including those made for other
     * classes through load.
     */
    private static final OrtEnvironment ENV = OrtEnvironment.getEnvironment();
    private final OrtSession pNet, rNet, oNet;

    public MtcnnDetector(AssetManager assets) throws IOException {
        pNet = load(assets, "pnet.onnx");
        rNet = load(assets, "rnet.onnx");
        oNet = load(assets, "onet.onnx");
    }

    /**
     * Reads the whole asset into memory and builds a session from its bytes. The options are
     * closed once the session exists, and an OrtException is rethrown as IOException, so callers
     * handle a single exception type.
     */
    public static OrtSession load(AssetManager assets, String name) throws IOException {
        try (InputStream in = assets.open(name); OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setSessionLogLevel(OrtLoggingLevel.ORT_LOGGING_LEVEL_ERROR);
            return ENV.createSession(in.readAllBytes(), options);
        } catch (OrtException e) {
            throw new IOException(e);
        }
    }

    /** Runs the network on same-sized bitmaps as RGB planes, each value (v - 127.5) / 128. */
    public static OrtSession.Result run(OrtSession session, List<Bitmap> images) throws OrtException {
        // Every image must be the size of the first, since that size sets the tensor shape and the
        // pixel buffer.
        int w = images.get(0).getWidth(), h = images.get(0).getHeight(), size = w * h;
        float[] input = new float[images.size() * 3 * size];
        int[] argb = new int[size];
        for (int n = 0; n < images.size(); n++) {
            images.get(n).getPixels(argb, 0, w, 0, 0, w, h);
            for (int i = 0; i < 3 * size; i++) {
                // i / size picks the channel (0 red, 1 green, 2 blue) by shifting 16, 8 or 0 bits,
                // and i % size picks the pixel. Example: red 255 gives (255 − 127.5) / 128 ≈
                // 0.996.
                input[n * 3 * size + i] = ((argb[i % size] >> (16 - 8 * (i / size)) & 255) - 127.5f) / 128;
            }
        }
        // The tensor shape is batch, channel, height, width. The tensor is closed when run
        // returns, and the caller must close the Result it gets back.
        try (OnnxTensor tensor = OnnxTensor.createTensor(ENV, FloatBuffer.wrap(input), new long[]{images.size(), 3, h, w})) {
            // The key must match the model's input name.
            return session.run(Collections.singletonMap("input", tensor));
        }
    }

    /** Faces of at least minFaceSize pixels, the most confident first. */
    public Vector<FaceBox> detect(Bitmap bitmap, int minFaceSize) {
        try {
            List<float[]> boxes = new ArrayList<>();
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // scale starts at 12 / minFaceSize so a face of that size fills P-Net's 12-pixel
            // window. It shrinks by 0.709 per level while the shorter side stays at least 12.
            // Example: minFaceSize 100 on a 400×300 image gives shorter sides 36, 25.5, 18.1 and
            // 12.8, then 9.1 stops the loop, so four levels.
            for (float scale = 12f / minFaceSize; Math.min(w, h) * scale >= 12; scale *= 0.709f) {
                int sw = (int) Math.ceil(w * scale), sh = (int) Math.ceil(h * scale);
                // Halving first keeps the small levels from aliasing.
                Bitmap level = bitmap;
                // Example: to reach width 48 from 400, the loop halves to 200, 100 and 50, then
                // stops because 25 < 48.
                while (level.getWidth() / 2 >= sw) {
                    level = Bitmap.createScaledBitmap(level, level.getWidth() / 2, level.getHeight() / 2, true);
                }
                try (OrtSession.Result result = run(pNet, List.of(Bitmap.createScaledBitmap(level, sw, sh, true)))) {
                    // The output is indexed [image][class][row][column]; [0][1] is the face-class
                    // map of the single image.
                    float[][] conf = ((float[][][][]) result.get("conf").get().getValue())[0][1];
                    float[][][] reg = ((float[][][][]) result.get("bbox").get().getValue())[0];
                    List<float[]> found = new ArrayList<>();
                    for (int i = 0; i < conf.length; i++) {
                        for (int j = 0; j < conf[i].length; j++) {
                            if (conf[i][j] > 0.6f) {
                                // Each output cell stands for a window stepped by 2 in the scaled
                                // image, divided by scale to get source pixels. Example: cell i 3,
                                // j 5 at scale 0.12 gives x from 11 / 0.12 ≈ 91.7 to 23 / 0.12 ≈
                                // 191.7.
                                found.add(new float[]{(2 * j + 1) / scale, (2 * i + 1) / scale, (2 * j + 13) / scale,
                                        (2 * i + 13) / scale, conf[i][j], reg[0][i][j], reg[1][i][j], reg[2][i][j], reg[3][i][j]});
                            }
                        }
                    }
                    // Suppression runs within each level at 0.5, then again at 0.7 across the
                    // pooled levels below.
                    boxes.addAll(nms(found, 0.5f, false));
                }
            }
            boxes = refine(bitmap, nms(boxes, 0.7f, false), rNet, 24);
            boxes = refine(bitmap, nms(boxes, 0.7f, false), oNet, 48);
            // O-Net's offsets are applied without squaring again, so final boxes need not be
            // square.
            boxes.forEach(MtcnnDetector::regress);
            Vector<FaceBox> faces = new Vector<>();
            // Overlap is measured against the smaller box here, so a box lying mostly inside a
            // better one is dropped even when their IoU is low.
            for (float[] b : nms(boxes, 0.7f, true)) {
                int[] region = {Math.round(b[0]), Math.round(b[1]), Math.round(b[2]), Math.round(b[3])};
                faces.add(new FaceBox(region, b[4], Arrays.copyOfRange(b, 9, 19)));
            }
            return faces;
        } catch (OrtException e) {
            // Rethrown unchecked, so detect declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Regresses and squares each box, and keeps those that the next network scores above 0.7. */
    private List<float[]> refine(Bitmap bitmap, List<float[]> boxes, OrtSession net, int size) throws OrtException {
        List<float[]> kept = new ArrayList<>();
        // An empty list returns early, so the network never runs on an empty batch.
        if (boxes.isEmpty()) {
            return kept;
        }
        List<Bitmap> crops = new ArrayList<>();
        for (float[] b : boxes) {
            // regress and square edit b in place, so the caller's box changes too, and the copy
            // kept below starts from the squared box.
            square(regress(b));
            Bitmap crop = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The +1 is there because boxes use inclusive corners, which makes the width x2 − x1 +
            // 1.
            Rect source = new Rect(Math.round(b[0]), Math.round(b[1]), Math.round(b[2]) + 1, Math.round(b[3]) + 1);
            new Canvas(crop).drawBitmap(bitmap, source, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
            crops.add(crop);
        }
        try (OrtSession.Result result = run(net, crops)) {
            // O-Net's output names do not match their contents, so each is known by its width.
            Map<Integer, float[][]> outputs = new HashMap<>();
            for (Map.Entry<String, OnnxValue> output : result) {
                float[][] value = (float[][]) output.getValue().getValue();
                outputs.put(value[0].length, value);
            }
            // Width 2 holds the two class probabilities and width 4 the box offsets; marks is null
            // when the network gives no width-10 output, and the landmark loop allows for that.
            float[][] prob = outputs.get(2), reg = outputs.get(4), marks = outputs.get(10);
            for (int k = 0; k < boxes.size(); k++) {
                if (prob[k][1] > 0.7f) {
                    // copyOf to 19 pads with zeros, leaving room for landmarks at 9..18.
                    float[] b = boxes.get(k), r = Arrays.copyOf(b, 19);
                    r[4] = prob[k][1];
                    // The new offsets replace the previous ones and are applied by the next
                    // regress.
                    System.arraycopy(reg[k], 0, r, 5, 4);
                    for (int i = 0; marks != null && i < 10; i++) {
                        // Landmarks come as fractions of the crop. Example: a box from x 100 to
                        // 199 (width 100) with fraction 0.3 gives x 130.
                        r[9 + i] = i < 5 ? b[0] + (b[2] - b[0] + 1) * marks[k][i] : b[1] + (b[3] - b[1] + 1) * marks[k][i];
                    }
                    kept.add(r);
                }
            }
        }
        return kept;
    }

    private static float[] regress(float[] b) {
        // Offsets are fractions of the inclusive size. Example: a box from x 100 to 199 (width
        // 100) with dx1 0.1 moves x1 to 110.
        float w = b[2] - b[0] + 1, h = b[3] - b[1] + 1;
        b[0] += b[5] * w;
        b[1] += b[6] * h;
        b[2] += b[7] * w;
        b[3] += b[8] * h;
        return b;
    }

    private static float[] square(float[] b) {
        // Example: x 100..149 and y 100..199 (width 50, height 100) becomes x 75..174, centred on
        // the same point.
        float w = b[2] - b[0] + 1, h = b[3] - b[1] + 1, side = Math.max(w, h);
        b[0] += (w - side) / 2;
        b[1] += (h - side) / 2;
        b[2] = b[0] + side - 1;
        b[3] = b[1] + side - 1;
        return b;
    }

    private static List<float[]> nms(List<float[]> boxes, float threshold, boolean overSmaller) {
        // Sorts the list it was given, so the caller's order changes too; the greedy pass below
        // then keeps the higher score of any overlapping pair.
        boxes.sort((a, b) -> Float.compare(b[4], a[4]));
        List<float[]> kept = new ArrayList<>();
        next:
        for (float[] b : boxes) {
            for (float[] k : kept) {
                // Example: x 0..9 against 5..14, both with y 0..9, gives an intersection of 5 × 10
                // = 50, an IoU of 50 / 150 ≈ 0.33, and 0.5 against the smaller box.
                float iw = Math.min(b[2], k[2]) - Math.max(b[0], k[0]) + 1, ih = Math.min(b[3], k[3]) - Math.max(b[1], k[1]) + 1;
                float inter = Math.max(iw, 0) * Math.max(ih, 0), areaB = area(b), areaK = area(k);
                if (inter / (overSmaller ? Math.min(areaB, areaK) : areaB + areaK - inter) > threshold) {
                    // Drops b and moves on to the next candidate.
                    continue next;
                }
            }
            kept.add(b);
        }
        return kept;
    }

    private static float area(float[] b) {
        return (b[2] - b[0] + 1) * (b[3] - b[1] + 1);
    }
}
