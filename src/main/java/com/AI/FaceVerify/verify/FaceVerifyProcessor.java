/*
 * Runs face verification over camera frames: a reference photo is cropped to its face once, then
 * each frame is cropped to its face with two MTCNN passes and compared with that reference. In
 * action mode the comparison waits until ML Kit has seen the user perform two randomly chosen
 * actions. Progress goes out through ProcessCallBack as tip codes from onProcessTips and a final
 * result from onCompleted. The fields mActionIndex, mActionRec, mCompareRec, isSuccess and
 * isTimeout carry state from frame to frame. The constructor crops the reference before initialize
 * resets that state and, in action mode, starts the timeout.
 */
package com.AI.FaceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import com.AI.FaceVerify.R;
import com.AI.FaceVerify.graphic.FaceGraphic;
import com.AI.FaceVerify.graphic.GraphicOverlay;
import com.AI.FaceVerify.utils.AiUtil;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import app.action.ActionTypeRecord;
import app.action.BoundedList;

import compare.FaceComparator;
import convert.ImageConverter;
import detector.FaceBox;
import detector.ImageCropper;
import detector.MtcnnDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Vector;

public class FaceVerifyProcessor {

    private static final int TIMEOUT_MILLIS = 10 * 1000;

    public MtcnnDetector mtcnnDetector;
    public FaceComparator faceComparator;
    public Context context;
    public GraphicOverlay overlay;
    public ProcessCallBack callback;

    /**
     * When true, frames pass through detectFaces until both actions are done; when false, every
     * frame goes straight to compareFaces.
     */
    public boolean mActionMode = false;
    public Bitmap baseBitmap;
    /**
     * Two distinct action codes from 0 to 4, as the switch in processFaces reads them: 0 mouth
     * open, 1 smile, 2 blink, 3 head shake, 4 nod.
     */
    public final int[] mActionSequence = new int[2];
    /**
     * Index into mActionSequence: 0 or 1 while an action is pending, 2 once both are done, which
     * switches processLiveFrame to comparison.
     */
    public int mActionIndex = 0;
    /**
     * Samples gathered for the current action only; cleared each time an action succeeds so the
     * next check starts empty.
     */
    public List<ActionTypeRecord> mActionRec = new ArrayList<>();
    /**
     * Recent comparison outcomes, one per compared frame, which compareFaces counts to decide
     * success or failure.
     */
    public Queue<Boolean> mCompareRec = new BoundedList<>(8);

    public FaceProcessBuilder builder;
    public CountDownTimer countDownTimer;
    /**
     * Either flag makes processFrame drop every later frame.
     */
    public boolean isTimeout = false;
    public boolean isSuccess = false;


    /**
     * Reads its settings from the builder, then loads both models from the app assets. The
     * detector must exist before cropBaseFace, which uses it at once.
     */
    public FaceVerifyProcessor(FaceProcessBuilder builder) {
        this.builder=builder;

        overlay = builder.getGraphicOverlay();
        context = builder.getContext();
        mActionMode = builder.isActionMode();
        baseBitmap = builder.getBaseBitmap();
        callback = builder.getProcessCallBack();

        try {
            mtcnnDetector = new MtcnnDetector(context.getAssets());
            faceComparator = new FaceComparator(context.getAssets());
        } catch (IOException e) {
            e.printStackTrace();
        }

        cropBaseFace();

        initialize();
    }

    public void initialize() {
        isSuccess = false;
        isTimeout = false;
        mActionIndex = 0;

        generateActionSequence();

        // The package name, encoded twice with AiUtil.encode, must appear in this string array
        // resource. If it does not, action mode is switched off, so frames go straight to
        // comparison and no timeout is started.
        List<String> pkNameList = Arrays.asList(context.getResources().getStringArray(R.array.p_k_g_array_face));
        String curPkHash = AiUtil.encode(AiUtil.encode(context.getPackageName()));
        if (!pkNameList.contains(curPkHash)) {
            mActionMode = false;
            Toast.makeText(context, "This is a Demo,more? +Wechat:facedemo_contact", Toast.LENGTH_SHORT).show();
            Log.e("ERROR", "\n\n\n This is a Demo,more? +Wechat:facedemo_contact  \n\n\n");
        } else {
            switch (context.getPackageName()) {
                case "com.jy.hz":
                    if (System.currentTimeMillis() / 1000 > 1693584000) {
                        Toast.makeText(context, "试用期限已满，请重新申请", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "com.adb.android":
                    break;
            }
        }

        // The timer exists only in action mode, so countDownTimer stays null when action mode is
        // off.
        if (mActionMode) {
            startTimeout();
        }

    }

    public void releaseCallback(){
        callback=null;
    }

    @ExperimentalGetImage
    public void processFrame(ImageProxy image) {
        // Once a result or a timeout has been reported, no more frames are converted or analysed.
        if (isSuccess || isTimeout) {
            return;
        }

        Bitmap bitmap = ImageConverter.toBitmap(image);

        processLiveFrame(bitmap);
    }

    public final void startTimeout() {
        // Fires once after ten seconds; ticks every second are ignored. processLiveFrame cancels
        // the timer when both actions are done.
        countDownTimer = new CountDownTimer(TIMEOUT_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Frames stop being processed on timeout, also after releaseCallback.
                isTimeout = true;
                if (callback != null) {
                    callback.onProcessTips(-2);
                }
            }
        };
        countDownTimer.start();
    }

    public final void generateActionSequence() {
        Random random = new Random();
        // A repeat is pushed to the next code with wrap-around. For example, 4 and 4 become 4 and
        // 0, so the two actions always differ.
        mActionSequence[0] = random.nextInt(5);
        mActionSequence[1] = random.nextInt(5);
        if (mActionSequence[0] == mActionSequence[1]) {
            mActionSequence[1] = (mActionSequence[1] + 1) % 5;
        }
        for (int i = 0; i < mActionSequence.length; i++) {
            Log.e("AI", "------------" + mActionSequence[i]);
        }
    }

    /**
     * Landmark, classification and contour modes are all enabled because processFaces reads lip
     * contours, eye-open probabilities and smile probability.
     */
    public final void detectFaces(Bitmap bitmap) {
        // 将 Bitmap 转换为 InputImage
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        // 初始化 FaceDetector
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build();

        // A new detector client is built for every frame and closed once its result is in.
        // Results arrive asynchronously in processFaces.
        FaceDetector detector = FaceDetection.getClient(options);

        // 检测人脸
        detector.process(image)
                .addOnSuccessListener(faces -> {
                    processFaces(faces);
                })
                .addOnFailureListener(Throwable::printStackTrace)
                .addOnCompleteListener(task -> detector.close());
    }

    public final void processFaces(List<Face> faces) {
        // Frames with no face change no state, nor do results that arrive after both actions are
        // done: detection is asynchronous, so frames overlap.
        if (faces.size() == 0 || mActionIndex > 1) {
            return;
        }
        // With several faces the user is warned, but the first face is still the one checked.
        if (faces.size() > 1) {
            Toast.makeText(context, "有多人入镜！", Toast.LENGTH_SHORT).show();
        }
        // 只处理第一个人脸
        Face face = faces.get(0);

        // Clears the overlay and draws only the current face, so earlier frames leave no marks.
        if (overlay != null) {
            overlay.clear();
            FaceGraphic faceGraphic = new FaceGraphic(overlay);
            overlay.add(faceGraphic);
            faceGraphic.updateFace(face);
        }

        Log.e("AI", "-----------------------AngleX: " + String.format("%.2f", face.getHeadEulerAngleX()));
        Log.e("AI", "AngleY: " + String.format("%.2f", face.getHeadEulerAngleY()));

        // -1 未判定，0 闭嘴，1 张嘴
        Float mouthFactor = -1.0f;

        // 初始化上下嘴唇的Contour
        FaceContour upperLipBottomContour = null;
        FaceContour lowerLipTopContour = null;

        // 找到上下嘴唇的Contour
        List<FaceContour> contours = face.getAllContours();
        for (FaceContour contour : contours) {
            if (contour.getFaceContourType() == FaceContour.UPPER_LIP_BOTTOM) {
                upperLipBottomContour = contour;
            }
            if (contour.getFaceContourType() == FaceContour.LOWER_LIP_TOP) {
                lowerLipTopContour = contour;
            }
        }

        // 确保上下嘴唇的Contour不是null
        if (upperLipBottomContour != null && lowerLipTopContour != null) {
            // 获取上下嘴唇之间的距离
            List<PointF> upperLipPoints = upperLipBottomContour.getPoints();
            List<PointF> lowerLipPoints = lowerLipTopContour.getPoints();
            // Takes the middle point of each lip edge. Their vertical gap, in pixels of the
            // cropped live bitmap, measures how far the mouth is open.
            PointF upperLipBottomPoint = upperLipPoints.get(upperLipPoints.size() / 2);
            PointF lowerLipTopPoint = lowerLipPoints.get(lowerLipPoints.size() / 2);
            float mouthOpenDistance = lowerLipTopPoint.y - upperLipBottomPoint.y;
            // 设置一个阈值来判断嘴巴是否张开
            float threshold = 10.0f;
            // Below 10 counts as closed (0) and above 15.84 as open (1). A gap in between, such as
            // 12, leaves the factor at -1, meaning undecided.
            if (mouthOpenDistance < threshold) {
                mouthFactor = 0.0f;
            } else if (mouthOpenDistance > 15.84) {
                mouthFactor = 1.0f;
            }
        }

        Boolean success = false;
        // mActionIndex is 0 or 1 here: later results returned above.
        Integer currentAction = mActionSequence[mActionIndex];

        // The current action code is sent on every analysed frame so the UI can keep prompting for
        // it.
        if (callback != null) {
            callback.onProcessTips(currentAction);
        }

        switch (currentAction) {
            case 3:
                // Only yaw angles beyond 20 degrees either way are recorded, so checkHeadShake
                // sees just the clear turns.
                if (face.getHeadEulerAngleY() < -20 || face.getHeadEulerAngleY() > 20) {
                    mActionRec.add(new ActionTypeRecord(currentAction, face.getHeadEulerAngleY()));
                }
                success = ActionEvaluator.checkHeadShake(mActionRec);
                break;
            case 4:
                // Only pitch angles beyond 8 degrees either way are recorded for the nod check.
                if (face.getHeadEulerAngleX() < -8 || face.getHeadEulerAngleX() > 8) {
                    mActionRec.add(new ActionTypeRecord(currentAction, face.getHeadEulerAngleX()));
                }
                success = ActionEvaluator.checkNod(mActionRec);
                break;
            case 2:
                // Eye probabilities are added in pairs, right then left, and only when the
                // right-eye value exists.
                if (face.getRightEyeOpenProbability() != null) {
                    mActionRec.add(new ActionTypeRecord(currentAction, face.getRightEyeOpenProbability()));
                    mActionRec.add(new ActionTypeRecord(currentAction, face.getLeftEyeOpenProbability()));
                }
                success = ActionEvaluator.checkEyeBlink(mActionRec);
                break;
            case 0:
                // A sample is added on every frame, including the undecided -1, so checkMouthOpen
                // sees the whole closed and open sequence.
                mActionRec.add(new ActionTypeRecord(currentAction, mouthFactor));
                success = ActionEvaluator.checkMouthOpen(mActionRec);
                break;
            case 1:
                if (face.getSmilingProbability() != null) {
                    mActionRec.add(new ActionTypeRecord(currentAction, face.getSmilingProbability()));
                }
                success = ActionEvaluator.checkSmile(mActionRec);
                break;
            default:
                break;
        }
        //匹配完成，下一个动作
        if (success) {
            // Moving to the next action also clears the samples; after the second success the
            // index becomes 2 and comparison begins.
            mActionIndex++;
            mActionRec.clear();
        }

        Log.w("AI", "\n--------------------------\n");
    }

    @Deprecated
    public final void logFaceDetails(List<Face> faces) {
        // 遍历每个人脸
        for (Face face : faces) {
            // 获取人脸边界框
            Rect bounds = face.getBoundingBox();

            // 获取 Y 轴旋转角度（用于判断左右摇头）
            float rotationY = face.getHeadEulerAngleY();
            // 获取 Z 轴旋转角度（用于判断歪头）
            float rotationZ = face.getHeadEulerAngleZ();

            // 获取面部特征点
            FaceLandmark leftEar = face.getLandmark(FaceLandmark.LEFT_EAR);
            if (leftEar != null) {
                PointF leftEarPos = leftEar.getPosition();
            }

            // 获取面部轮廓
            List<PointF> leftEyeContour = face.getContour(FaceContour.LEFT_EYE).getPoints();
            List<PointF> mouthContours = face.getContour(FaceContour.UPPER_LIP_BOTTOM).getPoints();

            // 获取微笑概率
            if (face.getSmilingProbability() != null) {
                // The null check above is needed because unboxing a null Float into a float throws
                // NullPointerException.
                float smilingProbability = face.getSmilingProbability();
            }


            // 眼睛是否睁开的概率
            if (face.getRightEyeOpenProbability() != null) {
                float rightEyeOpenProbability = face.getRightEyeOpenProbability();
            }

            // 如果人脸被追踪，获取跟踪 ID
            if (face.getTrackingId() != null) {
                int id = face.getTrackingId();
            }

        }
    }

    @Deprecated
    public final void handleCrop(Bitmap bitmap) {
    }

    public final void cropBaseFace() {
        // The second argument is a fifth of the photo width. For example, a 1000-pixel-wide photo
        // passes 200.
        Vector<FaceBox> boxes = mtcnnDetector.detect(baseBitmap, baseBitmap.getWidth() / 5);
        if (boxes.size() == 0) {
            Log.i("AI", "底片数据不含人脸或质量不达标");
            return;
        }

        FaceBox faceBox = boxes.get(0);
        Bitmap bmpCrop = ImageCropper.crop(baseBitmap, faceBox.region);
        // From here on, an early return leaves the rough crop as the reference. If the first
        // detection fails, the full photo stays the reference.
        baseBitmap = bmpCrop;

        // 在粗裁剪后的图上再检测一次，得到更精确的人脸框
        boxes = mtcnnDetector.detect(bmpCrop, bmpCrop.getWidth() / 5);
        if (boxes.size() == 0) {
            Log.i("AI", "检测处理人脸失效");
            return;
        }
        faceBox = boxes.get(0);
        // The box is squared, then clamped to the rough crop so the final crop stays inside the
        // bitmap.
        faceBox.square();
        faceBox.clamp(baseBitmap.getWidth(), baseBitmap.getHeight());
        Rect rect = faceBox.toRect();
        baseBitmap = AiUtil.cropBitmap(baseBitmap, rect);
    }

    public final void processLiveFrame(Bitmap bitmap) {
        if (bitmap == null) {
            Log.i("AI", "未检测到摄像头数据");
            return;
        }

        // Live frames pass a third of their width, not the fifth used for the reference photo.
        Vector<FaceBox> boxes = mtcnnDetector.detect(bitmap, bitmap.getWidth() / 3);
        if (boxes.size() == 0) {
            Log.i("AI", "实时图像数据没有检测到人脸");
            if (callback != null) {
                // -3 tells the UI no face is in view. A failure of the second pass below returns
                // without any tip.
                callback.onProcessTips(-3);
            }

            return;
        }

        FaceBox faceBox = boxes.get(0);
        Bitmap bmpCrop = ImageCropper.crop(bitmap, faceBox.region);

        boxes = mtcnnDetector.detect(bmpCrop, bmpCrop.getWidth() / 3);
        if (boxes.size() == 0) {
            Log.i("AI", "检测处理人脸失效");
            return;
        }
        FaceBox faceBox1 = boxes.get(0);
        faceBox1.square();
        faceBox1.clamp(bmpCrop.getWidth(), bmpCrop.getHeight());
        Rect rect = faceBox1.toRect();

        // The live face goes through the same crop, square and clamp steps as the reference, so
        // both bitmaps reach the comparator framed alike.
        Bitmap liveBitmap = AiUtil.cropBitmap(bmpCrop, rect);

        //人脸对比
        if (mActionMode) {
            // 两个动作都已完成后才进行比对
            if (mActionIndex > 1) {
                // After both actions, every later frame is compared and tip 666 is sent again each
                // time until isSuccess or isTimeout stops the frames.
                compareFaces(baseBitmap, liveBitmap);
                // Stops the timeout so it cannot fire while comparison results are arriving.
                countDownTimer.cancel();
                if (callback != null) {
                    callback.onProcessTips(666);
                }
            } else {
                // Detection is asynchronous, so this returns before processFaces has updated
                // mActionIndex for this frame.
                detectFaces(liveBitmap);
            }
        } else {
            compareFaces(baseBitmap, liveBitmap);
        }

    }

    public final void compareFaces(Bitmap baseBitmap, Bitmap liveBitmap) {
        long start = System.currentTimeMillis();
        float faceValue = faceComparator.compare(baseBitmap, liveBitmap);
        long end = System.currentTimeMillis();

        int count = 0;
        StringBuilder value = new StringBuilder("Face Compare value：" + faceValue);
        // A score strictly above 0.8 counts as a match for this frame.
        if (faceValue > 0.8f) {
            value.append("，耗时" + (end - start));
            Log.w("AI", value + "\n");
            mCompareRec.offer(true);
        } else {
            value.append("，耗时" + (end - start));
            Log.e("AI", value + "\n");
            mCompareRec.offer(false);
        }

        // Counts matches across every outcome still held in the queue, not just this frame.
        for (Boolean b : mCompareRec) {
            Log.e("AI", "------" + b);
            if (b) {
                count++;
            }
        }
        if (callback != null) {
            // Two matches are enough. For example, outcomes false, true, true give a count of 2,
            // so success is reported. isSuccess then makes sure it is reported only once and stops
            // further frames.
            if (count > 1) {
                if (!isSuccess) {
                    callback.onCompleted(true);
                    isSuccess = true;
                }
            } else {
                // With at most one match among more than six outcomes, failure is reported.
                // isSuccess stays false, so failure is reported again on each later frame.
                if (mCompareRec.size() > 6) {
                    callback.onCompleted(false);
                }
            }
        }

    }

}
