// Stand-in for the face-recognition SDK and camera (no SDK is served): records the camera permission result and answers every verification "not verified" unless a test's own setNextVerdict call said otherwise. No camera, no network.
package com.ixdalio.face;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public final class BaiduFace {

    public interface Callback {
        void onResult(boolean verified);
    }

    private static boolean cameraGranted;
    private static boolean nextVerdict;

    private BaiduFace() {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                cameraGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    public static boolean isCameraGranted() {
        return cameraGranted;
    }

    /** Test hook: the verdict of the next verify call only. */
    public static void setNextVerdict(boolean verified) {
        nextVerdict = verified;
    }

    /** Checks the face for tag (which study position is verified); the answer goes to callback at once. */
    public static void verify(Activity activity, String tag, Callback callback) {
        boolean verified = nextVerdict;
        nextVerdict = false;
        callback.onResult(verified);
    }
}
