package com.AI.FaceVerify.mtcnn;

/** What the detector's results are cast to; detector.FaceBox holds the face. */
public class Box {
}
