package com.gardelia.claygiant.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

/**
 * Vista base de la cámara. La cámara se conecta cuando la vista está habilitada y su superficie
 * existe, y se desconecta en cuanto falta una de las dos cosas. Cada fotograma se entrega al
 * listener como una imagen BGR.
 */
public abstract class MyCameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

    public interface CvCameraViewListener2 {
        public void onCameraViewStarted(int width, int height);
        public void onCameraViewStopped();
        public Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        public Mat bgr();
    }

    private CvCameraViewListener2 listener;
    private boolean enabled = false, surfaceExists = false, connected = false;

    public MyCameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    public void enableView() {
        enabled = true;
        checkCurrentState();
    }

    public void disableView() {
        enabled = false;
        checkCurrentState();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceExists = true;
        checkCurrentState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceExists = false;
        checkCurrentState();
    }

    private void checkCurrentState() {
        boolean run = enabled && surfaceExists;
        if (run == connected)
            return;
        connected = run;
        if (run) {
            int[] size = connectCamera();
            if (listener != null)
                listener.onCameraViewStarted(size[0], size[1]);
            startPreview();
        } else {
            disconnectCamera();
            if (listener != null)
                listener.onCameraViewStopped();
        }
    }

    protected void deliverFrame(CvCameraViewFrame frame) {
        if (listener != null)
            listener.onCameraFrame(frame);
    }

    /** Abre la cámara y devuelve el tamaño de la vista previa {ancho, alto}. */
    protected abstract int[] connectCamera();
    protected abstract void startPreview();
    protected abstract void disconnectCamera();
}
