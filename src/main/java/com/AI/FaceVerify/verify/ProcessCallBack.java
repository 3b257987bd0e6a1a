/*
 * Receives integer tips during processing, then one match result.
 */
package com.AI.FaceVerify.verify;

public interface ProcessCallBack {

    void onProcessTips(int tip);

    void onCompleted(boolean isMatched);
}
