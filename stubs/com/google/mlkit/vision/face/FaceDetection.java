// Stand-in for ML Kit face detection, which no served package provides: hands out detectors.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient() {
        return new FaceDetector(new FaceDetectorOptions.Builder().build());
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
