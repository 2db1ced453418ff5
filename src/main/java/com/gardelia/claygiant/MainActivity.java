/*
 * Hosts a full-screen camera view that, once camera permission is granted and OpenCV and the app
 * configuration are loaded, starts a native session on the view's surface and passes it every
 * camera frame. onResume, the permission result, surfaceChanged and the end of configuration
 * loading all call startAugmentedReality, which proceeds only when the configuration status is
 * SUCCESS, a surface exists and no session is running or starting. onPause undoes this through
 * stopAugmentedReality. Loading is a chain: OpenCV init, then AppSetupLoader, then native
 * creation. While runMode is AR_MODE, the menu, the exit dialog and the language toggle pause and
 * resume the native interface around dialogs.
 */
package com.gardelia.claygiant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gardelia.claygiant.camera.MyCameraBridgeViewBase;
import com.gardelia.claygiant.camera.MyCameraBridgeViewBase.CvCameraViewFrame;
import com.gardelia.claygiant.camera.MyCameraBridgeViewBase.CvCameraViewListener2;
import com.gardelia.claygiant.opencv.MyBaseLoaderCallback;
import com.gardelia.claygiant.sound.SoundController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class MainActivity extends Activity implements SurfaceHolder.Callback, CvCameraViewListener2{
	
	private static String TAG = "MainActivity";
	private SurfaceView surfaceView = null;
	private TextView loadText = null;
	private Drawable backImage = null;
	
	private Dialog menuPopup;
	
	private Surface surface = null;
	private Handler handler = null;
	
	/**
	 * Starts as NOT_INITIALIZED, the only value from which loadConfiguration begins a load; the
	 * loader callbacks then overwrite it, and startAugmentedReality requires SUCCESS.
	 */
	private ArAppConfigurationStatus configStatus = ArAppConfigurationStatus.NOT_INITIALIZED;
	/**
	 * Set to false by the first surfaceChanged; loadConfiguration shows the OpenCV-not-available
	 * alert on a repeated call only while this is still true.
	 */
	private boolean firstTime = true;
	/**
	 * Tracks whether nativeCreateAppplication succeeded, so creation happens once and onDestroy
	 * only tears down a created application.
	 */
	private boolean applicationCreated = false;
	private boolean applicationStarted = false;
	private boolean resumed = false;
	/**
	 * Non-null only while a start is pending; it is cleared in both onPostExecute and onCancelled
	 * so a later start is not blocked.
	 */
	private StartARTask startARTask = null;
	/**
	 * Keeps onResume from issuing a second request while one is pending, because the permission
	 * dialog can pause and resume the activity.
	 */
	private boolean requestingCameraPermission = false;
    /**
     * AR_MODE only between a successful start and the next stop or failure; the dialog handlers
     * send interface changes to native code only in this mode.
     */
    private RunMode runMode = RunMode.AUDIO_MODE;
	private ApplicationConfig appConfig = new ApplicationConfig();
	private boolean openCVLoading = false;
	
	private MyCameraBridgeViewBase mOpenCvCameraView;
	
	private static final int CAMERAPERMISSION_REQUEST = 1;
	/**
	 * Interface states passed to nativeOnInterfaceChange to resume or pause the native interface
	 * around dialogs and stops.
	 */
	private static final int ARINTERFACE_RUNNING = 0;
	private static final int ARINTERFACE_PAUSED = 2;
	
	private int frameNumber;

	private enum RunMode
	{
		AR_MODE,
		AUDIO_MODE
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	// The title feature must be requested before setContentView, or the window call fails.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	
    	setContentView(R.layout.activity_main);
    	surfaceView = (SurfaceView)findViewById(R.id.surfaceview);
    	SurfaceHolder surfaceHolder = surfaceView.getHolder();
    	surfaceHolder.addCallback(this);

    	ImageButton settingsButton = (ImageButton)findViewById(R.id.settings);
    	settingsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMenu(v);
			}
		});
    	
    	
    	backImage = getResources().getDrawable( R.drawable.im_background );
    	
    	loadText = (TextView)findViewById(R.id.loadText);
    	loadText.setVisibility(View.VISIBLE);
    	loadText.setText("Cargando configuración...");
    	
    	// The layout's surface view is itself the OpenCV camera view, so one view provides both
    	// the Surface for the native start and the frames delivered to onCameraFrame.
    	mOpenCvCameraView = (MyCameraBridgeViewBase)surfaceView;
    	mOpenCvCameraView.setCvCameraViewListener(this);
    	
    	// A language change from the menu reaches native code through this listener;
    	// languageChanged ignores it until the configuration has loaded.
    	appConfig.addPropertyChangeListener(ApplicationConfig.LANGUAGE_PROPERTY, new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				languageChanged();
			}
		});
    	
    	SoundController.initialize(this);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The native scenebook is released and runMode reset only if the application was created,
    	// which configurationLoadFinished sets.
    	if (applicationCreated)
    	{
    		nativeDestroyAppplication();
    		applicationCreated = false;
    		nativeReleaseScenebook();
    		runMode = RunMode.AUDIO_MODE;
    	}
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Called even when nothing has started, because a pending start must be cancelled and the
		// camera view disabled.
		stopAugmentedReality();
	}

    
	@Override
    protected void onResume() {
    	super.onResume();
    	resumed = true;
    	if (!requestingCameraPermission) {
		    // Without permission, loading waits for onRequestPermissionsResult, which runs the
		    // same loadConfiguration and startAugmentedReality pair once access is granted.
		    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
		        requestingCameraPermission = true;
		        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERAPERMISSION_REQUEST);
		    }
		    else {
		    	loadConfiguration();
		    	startAugmentedReality();
		    }
    	}
    	
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case CAMERAPERMISSION_REQUEST:
	            // The permission is checked again here instead of reading grantResults. On denial
	            // the dialog cannot be cancelled, the flag is cleared only when OK is pressed, and
	            // the activity then finishes.
	            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
	                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	                alertDialog.setTitle("Error");
	                alertDialog.setMessage(getResources().getString(R.string.config_nocamera_message));
	                alertDialog.setCancelable(false);
	                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
	                        new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int which) {
	                    	requestingCameraPermission = false;
	                    	finish();
	                    }
	                });  
	                alertDialog.show();
	            }
	            else {
	            	requestingCameraPermission = false;
	            	loadConfiguration();
			    	startAugmentedReality();
	            }
	            return;
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		// The surface is stored before starting because startAugmentedReality returns early while
		// surface is null; a configuration that finishes loading before this point is started from
		// here instead.
		surface = holder.getSurface();
		startAugmentedReality();
    	firstTime = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the surface stops later start attempts from passing a dead surface to the
		// native start.
		surface = null; 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		confirmExit();
	}

	private void confirmExit() {
    	// The native interface is paused while the confirmation is shown; only "No" resumes it,
    	// since "Si" finishes the activity.
    	if (runMode == RunMode.AR_MODE) {
        	nativeOnInterfaceChange( ARINTERFACE_PAUSED );
    	}
        
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Salir")
        .setMessage("¿Quiere cerrar la aplicación?")
        .setPositiveButton("Si", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               finish();    
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if (runMode == RunMode.AR_MODE) {
                	nativeOnInterfaceChange( ARINTERFACE_RUNNING ); 
            	}
            }
        })
        .setCancelable(false)
        .show();
	}	
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void setBackground(Drawable background) {
		// Below Jelly Bean only the deprecated setBackgroundDrawable exists. Passing null removes
		// the image so the camera output shows, and passing backImage restores it after a stop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			surfaceView.setBackgroundDrawable(background);
		}
		else
		{
			surfaceView.setBackground(background);
		}
	}
	
	private void loadConfiguration()
	{
		// SUCCESS and CAMERA_ERROR are final states, so a repeated resume does nothing. Any other
		// state that is not NOT_INITIALIZED means a load is in progress or has failed.
		if (configStatus == ArAppConfigurationStatus.SUCCESS
			|| configStatus == ArAppConfigurationStatus.CAMERA_ERROR)
		{	
			return;
		}
		else if (configStatus != ArAppConfigurationStatus.NOT_INITIALIZED)
		{
			// If the activity resumes while the asynchronous OpenCV manager load has not called
			// back, the flag is still set. The "maybe installed" dialog is then shown once, and
			// clearing the flag keeps a later resume from showing it again.
			if (openCVLoading)
			{
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("OpenCV error");
                alertDialog.setMessage(getResources().getString(R.string.opencv_maybeinstalled_message));
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    }
                });  
                openCVLoading = false;
                alertDialog.show();
			}
			else if (firstTime)
			{
				alertOpenCVNotAvailable();
			}
			return;
		}
		
		MyBaseLoaderCallback openCVLoaderCallback = new MyBaseLoaderCallback(this)
        {
            @Override
            public void onManagerConnected(int status) {
                // Only failures go to the base callback's handling; both outcomes then continue
                // through openCvFinished, which records an OpenCV error or starts the app setup
                // load.
                if (status != LoaderCallbackInterface.SUCCESS)
                {
                    super.onManagerConnected(status);
                }
                openCvFinished(status);
            }
        };
        
        // Marking LOADING before init keeps another call from starting a second load while this
        // one runs.
        configStatus = ArAppConfigurationStatus.LOADING;
        
        // initDebug succeeds when OpenCV is bundled with the app, and loading then continues at
        // once. Otherwise initAsync binds to the OpenCV manager, and the callback above reports
        // the result later.
        if (!OpenCVLoader.initDebug()) {
            // Static initialization failed, load through the OpenCV manager
        	openCVLoading = true;
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_9, this, openCVLoaderCallback);
        }
        else
        {
        	openCvFinished(LoaderCallbackInterface.SUCCESS);
        }
	}

	private void openCvFinished(int status)
	{
		openCVLoading = false;
		if (status != LoaderCallbackInterface.SUCCESS)
		{
			configStatus = ArAppConfigurationStatus.OPENCV_ERROR;
			alertOpenCVNotAvailable();
		}
		else
		{
			AppSetupLoader.AppSetupCallback appSetupCallback = new AppSetupLoader.AppSetupCallback() 
			{
				@Override
				public void progress(ArAppConfigurationLoadReport loadReport) {
					// Progress reports update configStatus as the load runs; only finished goes on
					// to native creation and the start.
					configStatus = loadReport.getStatus();
				}
				
				@Override
				public void finished(ArAppConfigurationLoadReport loadReport) {
					configStatus = loadReport.getStatus();
					configurationLoadFinished();
				}
			};
	        AppSetupLoader loader = new AppSetupLoader(this, appSetupCallback);
	        loader.execute();
		}
	}
	
	private void configurationLoadFinished()
	{
		boolean alertConfigError = true;
        // Any final status other than SUCCESS, or a failed nativeCreateAppplication, ends in the
        // configuration error dialog, which finishes the activity.
        if (configStatus == ArAppConfigurationStatus.SUCCESS)
        {
        	if (!applicationCreated)
        	{
        		applicationCreated = nativeCreateAppplication();
        	}
        	if (applicationCreated)
        	{
		    	loadText.setText("Esperando video...");
		    	// If no surface exists yet, this call returns early, and surfaceChanged starts the
		    	// session later.
		    	startAugmentedReality();
		    	alertConfigError = false;
        	}
        }
        if (alertConfigError)
        {
        	alertConfigurationError();
        }
	}
	
	private void alertOpenCVNotAvailable()
	{
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("OpenCV error");
        alertDialog.setMessage(getResources().getString(R.string.opencv_notavail_message));
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        });  
        alertDialog.show();
	}
	
	private void alertConfigurationError()
	{
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error inesperado");
        alertDialog.setMessage(getResources().getString(R.string.config_loaderror_message));
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	finish();
            }
        });  
        alertDialog.show();		
	}
	
    /**
     * This is reached from onResume, the permission result, surfaceChanged and the end of the
     * configuration load. Only the call that finds a loaded config, a live surface and no running
     * or starting session actually starts anything.
     */
    private void startAugmentedReality()
    {
    	if (applicationStarted || startARTask != null || configStatus != ArAppConfigurationStatus.SUCCESS || surface == null)
    	{
    		return;
    	}
    	startARTask = new StartARTask();
    	ArAppStartedWaitCamera();
    	// The camera view is enabled before the native start finishes. For that reason
    	// stopAugmentedReality disables it, and cancels the start, even when applicationStarted is
    	// still false.
    	mOpenCvCameraView.enableView();
    	startARTask.execute(surface);
    }
    
	private void ArAppStartedWaitCamera()
	{
		// Posted through the view so the text update runs on the UI thread even when called from a
		// background path.
		loadText.post(new Runnable() {
			
			@Override
			public void run() {
				loadText.setText("Esperando video...");
			}
		});
	}
    
    private class StartARTask extends AsyncTask<Surface, Integer, Boolean>
    {
		@Override
		protected Boolean doInBackground(Surface... params) {
	    	// The native start and the camera wait both block, so they run off the UI thread.
	    	// publishProgress updates the text once the start has succeeded, and the wait is given
	    	// 4000 as its timeout.
	    	boolean success = nativeStartAppplication(params[0]);
	    	if (success)
	    	{
	    		publishProgress(1);
	    		success = nativeWaitCameraFrame(4000);
	    	}
	    	return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cleared before ArAppStartedFinish so the task is no longer counted as a pending
			// start when the result is handled.
			startARTask = null;
			ArAppStartedFinish(result);
		}
		
		@Override
		protected void onCancelled() {
			// Paused during the start: the native session stops, and starts again once resumed
			super.onCancelled();
			startARTask = null;
			// With cancel(false) the background work still runs to completion; AsyncTask then
			// calls onCancelled instead of onPostExecute. The native session stopped here may
			// therefore have started successfully.
			nativeStopAppplication();
			if (resumed) startAugmentedReality();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			ArAppStartedWaitCamera();
		}
    }
	
    private void ArAppStartedFinish(boolean success)
    {
    	if (success)
    	{
	    	applicationStarted = true;
	    	// A null background lets the camera output show through the surface view.
	    	setBackground(null);
	    	runMode = RunMode.AR_MODE;
	    	// Pushes the current language to native code, so a language chosen before the session
	    	// started takes effect.
	    	languageChanged();
	    	nativeOnInterfaceChange( ARINTERFACE_RUNNING );
    	}
    	else
    	{
    		applicationStarted = false;
    		runMode = RunMode.AUDIO_MODE;
    		// A failed native start or a camera wait that fails leaves AUDIO_MODE and shows the
    		// error dialog, which finishes the activity.
    		alertConfigurationError();
    	}
    	
    	loadText.setVisibility(View.GONE);
    }
    
    private void stopAugmentedReality()
    {
    	// Native stop and the background restore apply only to a session that has fully started; a
    	// start that is still running is handled by the cancellation below.
    	if (applicationStarted)
    	{
        	nativeOnInterfaceChange( ARINTERFACE_PAUSED );
        	nativeStopAppplication();
        	applicationStarted = false;
        	setBackground(backImage);
    		runMode = RunMode.AUDIO_MODE;
    	}
    	if (startARTask != null) startARTask.cancel(false);
    	mOpenCvCameraView.disableView();
    }
    
    
    public static native void nativeCameraFrameBGR(int frameNumber, long matBGR);
    public static native void nativeDestroyAppplication();
    public static native boolean nativeCreateAppplication();
    public static native boolean nativeStartAppplication(Surface surface);
    public static native void nativeStopAppplication();
    public static native void nativeOnInterfaceChange(int interfaceState);
    public static native float nativeGetFps();
    public static native void nativeReleaseScenebook();
    public static native void nativeSetVideoDeviceId(int deviceId);
    public static native boolean nativeWaitCameraFrame(int timeout);
    public static native void nativeChangeLanguage(int language);
    
    

	private void closeMenu()
	{
    	if (runMode == RunMode.AR_MODE) {
        	nativeOnInterfaceChange( ARINTERFACE_RUNNING );
    	}
		// The native interface is resumed before dismissing, undoing the pause that openMenu
		// applied.
		menuPopup.dismiss();
	}
	
	private void onMenuExit(boolean resume)
	{
		menuPopup.dismiss();
		// setUpMenu's exit button passes false, which pauses the native interface and finishes
		// directly; true goes through the exit confirmation instead.
		if (resume)
		{
			onBackPressed();
		}
		else
		{
			if (runMode == RunMode.AR_MODE) {
	        	nativeOnInterfaceChange( ARINTERFACE_PAUSED );
	    	}
			finish();
		}
	}  
	
	private void openMenu(View v) {
		
		if (menuPopup == null)
		{
			setUpMenu(); 
		}
		
		if (menuPopup != null)
		{
			// Returning while the menu is showing prevents a second pause from being sent for the
			// same menu.
			if (menuPopup.isShowing()) return;
		    if (runMode == RunMode.AR_MODE) {
		    	nativeOnInterfaceChange( ARINTERFACE_PAUSED );
		    }
			menuPopup.show();
		}
	}

	
	/**
	 * Builds the menu dialog once and keeps it for reuse. Exit finishes the activity, back closes
	 * it, and the flag toggles the language; a tap outside cancels it and resumes the native
	 * interface.
	 */
	private void setUpMenu() {
        menuPopup = new Dialog(this);
        menuPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuPopup.setContentView(R.layout.popup_menu);
        Drawable d = new ColorDrawable(Color.WHITE);
        // Alpha 0 makes the dialog window background fully transparent, so only the popup layout
        // is drawn.
        d.setAlpha(0);
        menuPopup.getWindow().setBackgroundDrawable(d);        

        ImageButton btn = (ImageButton)menuPopup.findViewById(R.id.exitButton);

        btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMenuExit(false);
			}
		});

        btn = (ImageButton)menuPopup.findViewById(R.id.backButton);
        btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});
        
        final ImageButton langBtn = (ImageButton)menuPopup.findViewById(R.id.langButton);
        updateLangButton(langBtn);
        langBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between the two languages. English selects the English flag and text, and
				// any other value selects Spanish.
				int lang = appConfig.getLanguage() == ApplicationConfig.LANGUAGE_SPANISH ? ApplicationConfig.LANGUAGE_ENGLISH : ApplicationConfig.LANGUAGE_SPANISH;
				appConfig.setLanguage(lang);
				updateLangButton(langBtn);
				String toastMsg = getResources().getString(R.string.language_toast_message) + " "
					+ getResources().getString(appConfig.getLanguage() == ApplicationConfig.LANGUAGE_ENGLISH ? R.string.language_english_text : R.string.language_spanish_text);
				Toast toast = Toast.makeText(MainActivity.this, toastMsg, Toast.LENGTH_SHORT);
				toast.show();
				closeMenu();
			}
		});
        
        menuPopup.setCanceledOnTouchOutside(true);
        menuPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (runMode == RunMode.AR_MODE) {
			    	nativeOnInterfaceChange( ARINTERFACE_RUNNING );
				}
			}
		});
        
		
	}

	/**
	 * Shows the English flag only for LANGUAGE_ENGLISH; any other value shows the Spanish flag.
	 */
	private void updateLangButton(ImageButton langBtn) {
		@SuppressWarnings("deprecation")
		Drawable langImg = getResources().getDrawable(appConfig.getLanguage() == ApplicationConfig.LANGUAGE_ENGLISH ? R.drawable.flag_en : R.drawable.flag_es);
		langBtn.setImageDrawable(langImg);
	}
	
    protected void languageChanged() {
    	if (configStatus == ArAppConfigurationStatus.SUCCESS)
    		nativeChangeLanguage(appConfig.getLanguage());
	}
    
	@Override
	public void onCameraViewStarted(int width, int height) {
		// Reset each time the camera view starts, so the first frame passed to native code is
		// numbered 1.
		frameNumber = 0;
	}

	@Override
	public void onCameraViewStopped() {
	}

	@Override
	public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
		// The frame's native Mat address is passed, so native code reads the BGR pixels without a
		// copy into Java. When 16385 is passed, the counter is set back to 1, so the next frame is
		// numbered 2.
		nativeCameraFrameBGR(++frameNumber, inputFrame.bgr().getNativeObjAddr());
		// Frame counter wraps around to stay small
		if (frameNumber > 16384) frameNumber = 1;
		return null;
	}
    
}
