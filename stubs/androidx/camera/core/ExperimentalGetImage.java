// Stand-in for CameraX's ExperimentalGetImage marker (CameraX is not served).
package androidx.camera.core;

public @interface ExperimentalGetImage {
}
