/*
 * Drives MainActivity through its lifecycle under Robolectric, which acts as the Android host: it
 * grants or denies CAMERA, gives the surface callbacks a holder with a real Surface and pushes
 * preview frames through ShadowCamera. The helpers build the path step by step: launch, permission
 * answer, configuration load, surface, then frames until the session starts. Each test stops at
 * the point it checks. Private state such as configStatus, applicationStarted, frameNumber and the
 * view's camera is read by reflection. Loading and starting finish asynchronously, so waits go
 * through idleUntil, which keeps running the main looper until a condition holds.
 */
package com.gardelia.claygiant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.gardelia.claygiant.camera.MyCameraBridgeViewBase;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity under Robolectric, which plays the Android host: it grants or denies CAMERA, hands
 * the surface callbacks a holder with a real Surface and delivers preview frames through
 * ShadowCamera. The engine is the libClaygiant stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the surface size given to the callbacks; a frame of 640*480*3/2 = 460800 bytes is
     * the NV21 size for that resolution.
     */
    private static final int PREVIEW_WIDTH = 640, PREVIEW_HEIGHT = 480;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup takes the activity through create, start and resume, so the CAMERA request has already
     * been made when it returns.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Request code 1 and the results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. The
     * grant goes to the shadow application first so that a later permission check agrees with the
     * answer.
     */
    private void answerCameraRequest(boolean granted) {
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
                new int[] { granted ? 0 : -1 });
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper after each failed check so that
     * callbacks posted by background work can run and change the condition.
     */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String loadText() {
        return ((TextView) activity.findViewById(R.id.loadText)).getText().toString();
    }

    private SurfaceView cameraView() {
        return activity.findViewById(R.id.surfaceview);
    }

    private void loadConfiguration() throws Exception {
        launch();
        answerCameraRequest(true);
        // The text Esperando video... is the sign that the configuration has finished loading and
        // the app is waiting for the camera.
        idleUntil(() -> loadText().equals("Esperando video..."));
    }

    /** The host creates the surface: every callback gets a holder whose surface is real. */
    private void giveSurface() {
        // The fake holder keeps every callback registered on the view, including the camera view's
        // own, and each one gets created and then changed. The changed call is what marks the
        // surface as existing and connects the camera.
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(cameraView()).getFakeSurfaceHolder();
        final Surface surface = new Surface(new SurfaceTexture(1));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        }
    }

    private void deliverFrame() {
        // The camera field is set only while the view is connected, so this needs giveSurface
        // first; the zero-filled buffer reaches onPreviewFrame.
        Camera camera = ReflectionHelpers.getField(cameraView(), "camera");
        shadowOf(camera).invokePreviewCallback(new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2]);
    }

    /** Like a running camera, frames keep coming until the session runs; returns their count. */
    private int deliverFramesUntilStarted() throws Exception {
        // Delivers one frame per poll. The cleared background is the sign that the session
        // started, and the returned count includes that last frame.
        final int[] frames = { 0 };
        idleUntil(() -> {
            deliverFrame();
            frames[0]++;
            return cameraView().getBackground() == null;
        });
        return frames[0];
    }

    private int startAugmentedReality() throws Exception {
        loadConfiguration();
        giveSurface();
        return deliverFramesUntilStarted();
    }

    /**
     * Checks only the title, leaving the message to the callers that need it.
     */
    private static void assertAlert(String title) throws Exception {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
    }

    private void assertAlertOkFinishes(String title, int message) throws Exception {
        assertAlert(title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // OK must both dismiss the dialog and finish the activity once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Grants the camera and checks that the load ends in the given status, alert and finish. */
    private void assertLoadFails(ArAppConfigurationStatus status, String title, int message) throws Exception {
        launch();
        answerCameraRequest(true);
        assertAlertOkFinishes(title, message);
        // configStatus is read after the alert, when the load has ended.
        assertEquals(status, ReflectionHelpers.getField(activity, "configStatus"));
    }

    @Test
    public void launchShowsCameraViewAndLoadingText() {
        launch();
        assertTrue(cameraView() instanceof MyCameraBridgeViewBase);
        assertEquals("Cargando configuración...", loadText());
        // The settings button exists even before the configuration loads.
        assertNotNull(activity.findViewById(R.id.settings));
    }

    @Test
    public void deniedCameraShowsErrorAndOkFinishes() throws Exception {
        launch();
        // The CAMERA request is made during launch, before any answer is given.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerCameraRequest(false);
        assertAlertOkFinishes("Error", R.string.config_nocamera_message);
    }

    @Test
    public void grantedCameraLoadsConfiguration() throws Exception {
        loadConfiguration();
        File filesDir = activity.getFilesDir();
        assertTrue(new File(filesDir, "scn01kps.yml.gz").isFile());
        assertTrue(new File(filesDir, "scn18img02.png").isFile());
        assertEquals("3", new String(Files.readAllBytes(new File(filesDir, "rescpy.ok").toPath())));
        assertEquals(ArAppConfigurationStatus.SUCCESS, ReflectionHelpers.getField(activity, "configStatus"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resourceCopyFailureShowsLoadError() throws Exception {
        // A folder where a copied file must go makes the copy fail.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "scn05img01.png").mkdirs());
        assertLoadFails(ArAppConfigurationStatus.RESOURCES_ERROR, "Error inesperado", R.string.config_loaderror_message);
    }

    @Test
    public void copyAlreadyRunningShowsLoadError() throws Exception {
        // release holds the first copy inside its first progress call, so that copy is still
        // running when the activity asks for its own copy. done lets the finally block wait for
        // that copy to end, so it does not spill into later tests.
        final CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(1);
        assertTrue(AppResourcesManager.initAsyncTask(RuntimeEnvironment.getApplication(),
                new AppResourcesManager.ResourceCopyCallback() {
            public void progress(int progress) {
                try {
                    release.await();
                } catch (InterruptedException ex) { }
            }

            public void finished(int result, Exception ex) {
                done.countDown();
            }
        }));
        try {
            assertLoadFails(ArAppConfigurationStatus.RESOURCES_ERROR, "Error inesperado", R.string.config_loaderror_message);
        } finally {
            release.countDown();
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void unreadableSceneShowsLoadError() throws Exception {
        // A flag holding 3 makes the resources look current, so no copy runs and the bad keypoint
        // file reaches scene loading, which must end in ARAPP_ERROR.
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        filesDir.mkdirs();
        AppResourcesManagerTest.write(new File(filesDir, "rescpy.ok"), "3");
        AppResourcesManagerTest.write(new File(filesDir, "scn01kps.yml.gz"), "no keypoints");
        assertLoadFails(ArAppConfigurationStatus.ARAPP_ERROR, "Error inesperado", R.string.config_loaderror_message);
    }

    /**
     * Makes initDebug report failure; instrumentedPackages is needed because Robolectric applies
     * shadows only to classes it instruments.
     */
    @Implements(OpenCVLoader.class)
    public static class OpenCVNotPackaged {
        @Implementation
        protected static boolean initDebug() {
            return false;
        }
    }

    @Test
    @Config(shadows = OpenCVNotPackaged.class, instrumentedPackages = "org.opencv.android")
    public void missingOpenCVShowsOpenCVError() throws Exception {
        assertLoadFails(ArAppConfigurationStatus.OPENCV_ERROR, "OpenCV error", R.string.opencv_notavail_message);
    }

    @Test
    public void firstFrameStartsAugmentedReality() throws Exception {
        startAugmentedReality();
        // Once the session has started, the loading text is gone and the camera view's background
        // is cleared.
        assertEquals(View.GONE, activity.findViewById(R.id.loadText).getVisibility());
        assertNull(cameraView().getBackground());
        assertEquals(true, ReflectionHelpers.getField(activity, "applicationStarted"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noFrameInTimeShowsLoadError() throws Exception {
        // There is a surface but no frames, so the start must time out into the error alert
        // without marking the application as started.
        loadConfiguration();
        giveSurface();
        assertAlert("Error inesperado");
        assertEquals(false, ReflectionHelpers.getField(activity, "applicationStarted"));
    }

    @Test
    public void framesAreNumberedFromOneAndWrap() throws Exception {
        int frames = startAugmentedReality();
        // Each delivered frame advanced the counter from 1, so the counter equals the number of
        // frames.
        assertEquals(frames, (int) ReflectionHelpers.getField(activity, "frameNumber"));
        // Brings the total to 16385 deliveries, after which the counter is expected to read 1
        // again.
        for (int i = frames; i < 16385; i++)
            deliverFrame();
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "frameNumber"));
    }

    @Test
    public void pauseStopsResumeRestartsDestroyReleases() throws Exception {
        startAugmentedReality();
        controller.pause();
        // Pausing restores the background, clears applicationStarted and disconnects the camera,
        // whose field disconnectCamera sets to null.
        assertNotNull(cameraView().getBackground());
        assertEquals(false, ReflectionHelpers.getField(activity, "applicationStarted"));
        assertNull(ReflectionHelpers.getField(cameraView(), "camera"));

        controller.resume();
        deliverFramesUntilStarted();
        assertEquals(true, ReflectionHelpers.getField(activity, "applicationStarted"));

        controller.pause().stop().destroy();
        assertFalse(MainActivity.nativeCreateAppplication());
    }

    @Test
    public void pauseWhileStartingStopsTheStartAndResumeStartsAgain() throws Exception {
        loadConfiguration();
        giveSurface();
        controller.pause();
        // Pausing before any frame arrives must end the pending start task without an alert and
        // without a started application.
        idleUntil(() -> ReflectionHelpers.getField(activity, "startARTask") == null);
        assertEquals(false, ReflectionHelpers.getField(activity, "applicationStarted"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.resume();
        deliverFramesUntilStarted();
        // Resume must reconnect the camera and let fresh frames start the session.
        assertNotNull(ReflectionHelpers.getField(cameraView(), "camera"));
    }

    @Test
    public void settingsMenuClosesAndExits() throws Exception {
        startAugmentedReality();
        activity.findViewById(R.id.settings).performClick();
        // The menu is fetched once and reused, so the test expects each settings click to show the
        // same dialog again.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.backButton).performClick();
        assertFalse(menu.isShowing());
        activity.findViewById(R.id.settings).performClick();
        // The back key closes the menu just as the back button does.
        menu.onBackPressed();
        assertFalse(menu.isShowing());

        activity.findViewById(R.id.settings).performClick();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.exitButton).performClick();
        assertFalse(menu.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageButtonTogglesLanguage() throws Exception {
        loadConfiguration();
        activity.findViewById(R.id.settings).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Each language click switches between English and Spanish, shows a toast and closes the
        // menu.
        menu.findViewById(R.id.langButton).performClick();
        assertEquals("Idioma: English", ShadowToast.getTextOfLatestToast());
        ApplicationConfig config = ReflectionHelpers.getField(activity, "appConfig");
        assertEquals(ApplicationConfig.LANGUAGE_ENGLISH, config.getLanguage());
        assertFalse(menu.isShowing());

        activity.findViewById(R.id.settings).performClick();
        menu.findViewById(R.id.langButton).performClick();
        assertEquals("Idioma: Español", ShadowToast.getTextOfLatestToast());
        assertEquals(ApplicationConfig.LANGUAGE_SPANISH, config.getLanguage());
    }

    @Test
    public void backKeyAsksBeforeClosing() throws Exception {
        launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Quiere cerrar la aplicación?", shadowOf(dialog).getMessage().toString());
        // Cancel only dismisses the dialog; the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
