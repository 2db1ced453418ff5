// Stand-in for OpenCV for Android's loader. initDebug loads the desktop OpenCV native library that
// the org.openpnp:opencv package carries; initAsync stands for the separate OpenCV Manager app,
// which no machine here has, so it always reports a failure.
package org.opencv.android;

import android.content.Context;

import nu.pattern.OpenCV;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_2_4_9 = "2.4.9";

    private OpenCVLoader() { }

    /** Loads the OpenCV library packaged with the app; false when it can't be loaded. */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /** Asks the OpenCV Manager for the given version; the callback hears it is not installed. */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
