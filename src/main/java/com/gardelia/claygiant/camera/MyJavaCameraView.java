/*
 * Feeds the base view from the legacy Camera API: connectCamera opens the camera and sizes the
 * buffers, and startPreview sends the preview to an offscreen SurfaceTexture with this object as
 * the callback. Each onPreviewFrame converts the NV21 bytes into the shared BGR Mat and hands this
 * object to the listener as the frame. disconnectCamera undoes all of it.
 */
package com.gardelia.claygiant.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.io.IOException;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Vista de cámara con android.hardware.Camera: cada fotograma NV21 de la vista previa se convierte
 * a BGR. La vista previa va a una textura sin mostrar, porque es el motor AR quien dibuja en la
 * superficie.
 */
public class MyJavaCameraView extends MyCameraBridgeViewBase implements Camera.PreviewCallback, MyCameraBridgeViewBase.CvCameraViewFrame {

    private Camera camera;
    private SurfaceTexture previewTexture;
    /**
     * The same bgr Mat is reused for every frame, so a listener that keeps the Mat from bgr() sees
     * it overwritten by the next frame.
     */
    private Mat yuv, bgr;

    public MyJavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] connectCamera() {
        camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by a half-height interleaved chroma plane, so a
        // 640x480 preview needs 720 rows of 640 bytes, 460800 in all.
        yuv = new Mat(size.height + size.height / 2, size.width, CvType.CV_8UC1);
        bgr = new Mat();
        return new int[] { size.width, size.height };
    }

    @Override
    protected void startPreview() {
        previewTexture = new SurfaceTexture(10);
        try {
            camera.setPreviewTexture(previewTexture);
        } catch (IOException ex) {
            throw new RuntimeException("Camera preview texture", ex);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void disconnectCamera() {
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
        previewTexture.release();
        yuv.release();
        bgr.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        yuv.put(0, 0, data);
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21, 3);
        deliverFrame(this);
    }

    @Override
    public Mat bgr() {
        return bgr;
    }
}
