/*
 * Two static helpers: an MD5 hex digest of a string, and a crop of a Bitmap to a Rect.
 */
package com.AI.FaceVerify.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AiUtil {

    /** MD5 of the text as 32 lowercase hex digits. */
    public static String encode(String text) {
        try {
            // Signum 1 keeps the 16 digest bytes positive, and %032x pads with zeros, because
            // BigInteger drops leading zero digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        // Bitmap.createBitmap throws if the Rect reaches outside the bitmap or has zero width or
        // height; nothing is clipped here.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }
}
