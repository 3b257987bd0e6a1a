/*
 * compare calls embed once per bitmap. embed sends the result of align to the embedding session as
 * a batch of one. align detects the face and warps the bitmap into a 112×112 crop, placing the
 * five landmarks of the most confident box onto TEMPLATE. A bitmap in which no face is found is
 * scaled whole to 112×112 instead.
 */
package compare;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import detector.FaceBox;
import detector.MtcnnDetector;

/** Compares faces by their MobileFaceNet embeddings, each face aligned by its MTCNN landmarks. */
public class FaceComparator {

    /** Where the landmarks go: x0..x4, then y0..y4. */
    private static final float[] TEMPLATE = {38.2946f, 73.5318f, 56.0252f, 41.5493f, 70.7299f,
            51.6963f, 51.5014f, 71.7366f, 92.3655f, 92.2041f};
    private final MtcnnDetector detector;
    private final OrtSession embedder;

    public FaceComparator(AssetManager assets) throws IOException {
        detector = new MtcnnDetector(assets);
        // Loaded through MtcnnDetector.load, so it uses the same runtime environment as the
        // detector and reports load failures as IOException.
        embedder = MtcnnDetector.load(assets, "mobilefacenet.onnx");
    }

    /** (1 + cos) / 2 of the two faces' embeddings. */
    public float compare(Bitmap face1, Bitmap face2) {
        float[] a = embed(face1), b = embed(face2);
        double dot = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        // Cosine similarity, mapped from -1..1 onto 0..1: equal embeddings give 1, orthogonal ones
        // 0.5 and opposite ones 0.
        return (float) (1 + dot / Math.sqrt(aa * bb)) / 2;
    }

    private float[] embed(Bitmap face) {
        try (OrtSession.Result result = MtcnnDetector.run(embedder, List.of(align(face)))) {
            // The output is a [batch][dimension] array, and the batch holds one image, so row 0 is
            // its embedding.
            return ((float[][]) result.get(0).getValue())[0];
        } catch (OrtException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A least-squares similarity transform maps the landmarks onto the template. */
    private Bitmap align(Bitmap face) {
        // The minimum face size is a third of the width, so smaller faces are not searched for;
        // boxes come back most confident first, so index 0 is the best.
        Vector<FaceBox> boxes = detector.detect(face, face.getWidth() / 3);
        if (boxes.isEmpty()) {
            return Bitmap.createScaledBitmap(face, 112, 112, true);
        }
        float[] p = boxes.get(0).landmarks;
        // Fits x' = a·x − b·y + c and y' = b·x + a·y + d: the centroids of both point sets are
        // found first, then a and b are the least-squares rotation-and-scale terms for the centred
        // points.
        float sx = 0, sy = 0, tx = 0, ty = 0, a = 0, b = 0, norm = 0;
        for (int i = 0; i < 5; i++) {
            sx += p[i] / 5;
            sy += p[i + 5] / 5;
            tx += TEMPLATE[i] / 5;
            ty += TEMPLATE[i + 5] / 5;
        }
        for (int i = 0; i < 5; i++) {
            float xs = p[i] - sx, ys = p[i + 5] - sy, xt = TEMPLATE[i] - tx, yt = TEMPLATE[i + 5] - ty;
            a += xs * xt + ys * yt;
            b += xs * yt - ys * xt;
            norm += xs * xs + ys * ys;
        }
        // Dividing by the spread of the source points turns the sums into scale factors.
        a /= norm;
        b /= norm;
        Matrix matrix = new Matrix();
        // Row-major 3×3: the first row gives x', the second y', and the translation carries the
        // source centroid onto the template centroid. Example: landmarks already equal to TEMPLATE
        // give a = 1, b = 0 and zero translation, which is the identity.
        matrix.setValues(new float[]{a, -b, tx - a * sx + b * sy, b, a, ty - b * sx - a * sy, 0, 0, 1});
        Bitmap aligned = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888);
        // Parts of the face that map outside 112×112 are dropped, and uncovered parts of the new
        // bitmap stay transparent black.
        new Canvas(aligned).drawBitmap(face, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return aligned;
    }
}
