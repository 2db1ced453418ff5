// Stand-in for OpenCV for Android's loader callback: the status codes and the one method that
// the app's loader callback implements.
package org.opencv.android;

public interface LoaderCallbackInterface {
    /** OpenCV was loaded and can be used. */
    int SUCCESS = 0;
    /** OpenCV could not be loaded. */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
