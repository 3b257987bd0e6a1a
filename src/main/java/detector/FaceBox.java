/*
 * Holds one detected face: an integer box, its score and ten landmark coordinates. square and
 * clamp replace region with a new array rather than editing it, so an array read from region
 * earlier keeps its old values.
 */
package detector;

import android.graphics.Rect;

public class FaceBox {

    /** left, top, right, bottom in the detected image's pixels. */
    public int[] region;
    public float score;
    /** x0..x4, then y0..y4. */
    public float[] landmarks;

    public FaceBox(int[] region, float score, float[] landmarks) {
        this.region = region;
        this.score = score;
        this.landmarks = landmarks;
    }

    public void square() {
        int side = Math.max(region[2] - region[0], region[3] - region[1]);
        // Grows the shorter side about the centre, with integer division. Example: {10, 20, 30,
        // 60} gives side 40, left 0 and top 20, so {0, 20, 40, 60}.
        int left = (region[0] + region[2] - side) / 2, top = (region[1] + region[3] - side) / 2;
        region = new int[]{left, top, left + side, top + side};
    }

    public void clamp(int width, int height) {
        // Example: {0, 20, 40, 60} clamped to 35×50 becomes {0, 20, 35, 50}.
        region = new int[]{Math.max(region[0], 0), Math.max(region[1], 0),
                Math.min(region[2], width), Math.min(region[3], height)};
    }

    public Rect toRect() {
        return new Rect(region[0], region[1], region[2], region[3]);
    }
}
