package com.gardelia.claygiant.opencv;

import android.app.Activity;
import android.util.Log;

import org.opencv.android.LoaderCallbackInterface;

/**
 * Callback base de la carga de OpenCV. Solo se llama cuando la carga falla: registra el estado
 * recibido y la actividad muestra el aviso.
 */
public class MyBaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "MyBaseLoaderCallback";
    protected Activity activity;

    public MyBaseLoaderCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onManagerConnected(int status) {
        Log.e(TAG, "OpenCV loading failed with status " + status);
    }
}
