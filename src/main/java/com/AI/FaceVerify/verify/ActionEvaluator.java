/*
 * Each check calls seen twice, once per threshold, so the two extremes may come in either order
 * and need not be in adjacent records; an empty list fails every check.
 */
package com.AI.FaceVerify.verify;

import java.util.List;
import java.util.function.Predicate;

import app.action.ActionTypeRecord;

/** An action is done once both its extremes were recorded; null values are passed over. */
public class ActionEvaluator {

    /** Values 1 open, 0 closed, -1 undecided. */
    public static boolean checkMouthOpen(List<ActionTypeRecord> records) {
        // The float comparisons are exact, so -1 (undecided) meets neither rule and 0.99 would not
        // count as open.
        return seen(records, v -> v == 0) && seen(records, v -> v == 1);
    }

    public static boolean checkSmile(List<ActionTypeRecord> records) {
        return seen(records, v -> v < 0.2f) && seen(records, v -> v > 0.8f);
    }

    public static boolean checkEyeBlink(List<ActionTypeRecord> records) {
        // Same thresholds as smile, in the other order; both scans must succeed, so the order
        // changes only which one runs first.
        return seen(records, v -> v > 0.8f) && seen(records, v -> v < 0.2f);
    }

    public static boolean checkHeadShake(List<ActionTypeRecord> records) {
        // Values from -20 to 20 count toward neither side: -25 and 25 passes, but -25 and -30
        // never reaches the positive side.
        return seen(records, v -> v < -20) && seen(records, v -> v > 20);
    }

    public static boolean checkNod(List<ActionTypeRecord> records) {
        return seen(records, v -> v < -8) && seen(records, v -> v > 8);
    }

    /**
     * Returns on the first matching record.
     */
    private static boolean seen(List<ActionTypeRecord> records, Predicate<Float> rule) {
        for (ActionTypeRecord record : records) {
            // The null test must come first: actionValue is a boxed Float, and the rules unbox it.
            if (record.actionValue != null && rule.test(record.actionValue)) {
                return true;
            }
        }
        return false;
    }
}
