/*
 * Runs a full-screen camera capture screen on android.hardware.Camera. A CameraPreview fills the
 * window, an Overlay draws guides and a balancer above it, and an inflated layer of buttons sits
 * on top. The camera is opened in onResume and released in onPause; once the preview surface
 * reports ready through onCameraReady, focus mode, zoom range, flash and the resolution choices
 * are set up. A capture press runs optional autofocus, then takePicture; the JPEG arrives in
 * pictureCallback and saveImage writes it to the path given by the launching intent. Single mode
 * then finishes with a result, while batch mode keeps shooting and numbers the files in sequence
 * until finishBatch hands the range to a BatchSaveTask or the save button finishes with OK.
 */
package com.galmetor.sds.camera;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.util.Analytics;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for every control button and as the listener for preview surface,
 * preview rectangle and batch task callbacks.
 */
@SuppressLint("UseSparseArrays")
public class CameraActivity extends Activity implements OnClickListener,
		CameraPreview.SurfaceCreatedListener, BatchSaveTask.Listener {
	private CameraPreview preview;
	private Overlay overlay;
	private Camera camera;
	/**
	 * 0 means single picture and 1 means batch; pictureCallback reads it to decide whether to show
	 * the batch save and cancel buttons again.
	 */
	private int captureMode;
	private int screenWidth, screenHeight;
	/**
	 * JPEG size to capture, filled by buildResolutionLabels from preferences or the largest
	 * option, changed by the resolution dialog, and applied again before every takePicture.
	 */
	private int pictureWidth, pictureHeight;
	private AppPreferences settings;
	private CaptureButton captureButton;
	private ImageButton balancerButton, gridButton, flashButton, resolutionButton, settingsButton, singleBatchButton, multipleBatchButton, saveBatchButton, cancelBatchButton;
	private ImageView focusImage;
	/**
	 * True only while saveImage writes a file; takePicture, both mode switches and applyRotation
	 * do nothing while it is set.
	 */
	private boolean saving = false;
	/**
	 * Only onCameraReady sets this, so once the first surface is ready it stays true for the rest
	 * of the activity's life.
	 */
	private boolean surfaceReady = false;
	private boolean zoomSupported = false;
	/**
	 * Stays -1 until onCameraReady reads the camera's maximum; the zoom bar's max is set to this
	 * minus one.
	 */
	private int maxZoom = -1;
	private Boolean settingsVisible = false;
	// used to label batched images sequentially
	private Integer batchCount = 0;
	private VerticalSeekBar zoomSeekBar;
	/**
	 * Mirrors the last setControlsEnabled call; while false, pinch zoom no longer moves or shows
	 * the zoom bar.
	 */
	private boolean controlsEnabled = true;
	/**
	 * Millisecond timestamps; the start is taken on the capture press, so the measured time
	 * includes autofocus, capture and the file write.
	 */
	private long captureStartTime = 0, captureEndTime = 0;
	private String folderName, imageName;
	/**
	 * Both start from the intent's "Sequence" extra; sequenceNumber goes up by one for each batch
	 * picture saved, and startSequence keeps the first value so the task knows where the batch
	 * began.
	 */
	private Integer sequenceNumber, startSequence;
	private OrientationListener orientationListener;
	private Dialog resolutionDialog;
	/**
	 * Kept in the same order as resolutionLabels, so row i in the dialog selects entry i here.
	 */
	ArrayList<Pair<Double, Size>> resolutionOptions;
	private LinearLayout settingsLayout; 
	private RelativeLayout captureLayout;
	private CharSequence[] resolutionLabels;
	/**
	 * Set only on API 19 and later, when the device reports no hardware back key or no hardware
	 * home key; adjustPreviewRect uses it to choose the inset.
	 */
	private boolean hasSoftKeys;
	/**
	 * True only when auto focus had to be chosen because continuous picture focus is not offered;
	 * a capture press then runs autoFocus before the picture is taken.
	 */
	private boolean useAutoFocus;
	
	/**
	 * Receives the JPEG bytes. The preview is stopped first, so the screen holds the shot while it
	 * is saved. In batch mode saveImage starts the preview again before the focus steps below run.
	 */
	private PictureCallback pictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			preview.stopPreview();
			saveImage(data);
			Parameters parameters = CameraActivity.this.camera.getParameters();
			captureButton.setEnabled(true);
			// Cancels any autofocus run the capture started and picks the focus mode again,
			// continuous picture first and auto second, as onResume and onCameraReady do.
			CameraActivity.this.camera.cancelAutoFocus();
			List<String> FocusModes = parameters.getSupportedFocusModes();
			if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}else if(FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			CameraActivity.this.camera.setParameters(parameters);
			
			// takePicture hides these two buttons for a batch capture; they come back only after
			// the picture has been handled.
			if(captureMode == 1) {
				saveBatchButton.setVisibility(View.VISIBLE);
				cancelBatchButton.setVisibility(View.VISIBLE);
			}	
			
			captureEndTime = new Date().getTime();
			long totalCaptureTime = captureEndTime - captureStartTime;
			Log.d("Capture time", "" + totalCaptureTime);

			// tracking capture speed
			Analytics.trackTiming("Scan Timing", totalCaptureTime, "Scan Timing",
					"Scan Timing");
		}
	};

	private ShutterCallback shutterCallback = new ShutterCallback() {
		public void onShutter() {
		}
	};

	/**
	 * Maps bar progress p to camera zoom p and to preview zoom level p + 1; for example, progress
	 * 0 gives camera zoom 0 and preview level 1.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			preview.setZoomLevel(progress+1);
			Parameters parameters = camera.getParameters();
			parameters.setZoom(progress);
			camera.setParameters(parameters);
		}
	};

	/**
	 * Pinch zoom in the preview moves the bar so both stay in step; nothing happens when zoom is
	 * unsupported or a capture has disabled the controls.
	 */
	private CameraPreview.ZoomChangedListener zoomListener = new CameraPreview.ZoomChangedListener() {
		public void onZoomChanged(int zoom) {
			if (zoomSupported && controlsEnabled) {
				zoomSeekBar.setProgressAndThumb(zoom);
			}
		}

		public void onZoomGesture() {
			if (zoomSupported && controlsEnabled) {
				zoomSeekBar.show();
			}
		}
	};
	
	/**
	 * The focus result is ignored, so the picture is taken whether or not focusing succeeded.
	 */
	private AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			takePicture();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen size is kept for adjustPreviewRect, which compares the preview height with
		// screenHeight.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// getInt returns 0 when the "Sequence" key is missing.
			startSequence = b.getInt("Sequence");
			sequenceNumber = startSequence;
			folderName = b.getString("FolderName");
			imageName = b.getString("ImageName");
			Log.d("Bug", "SEQ: " + sequenceNumber);
			Log.d("Bug", "FolderNmae: " + folderName);
			Log.d("Bug", "ImageName: " + imageName);
		}
		settings = new AppPreferences(getBaseContext());
		orientationListener = new OrientationListener(this);
		preview = new CameraPreview(this);
		// The preview is the content view, then the overlay and the control layout are added over
		// it in that order, so the controls are drawn on top.
		setContentView(preview);
		preview.setOnZoomChangedListener(zoomListener);
		preview.setOnSurfaceCreatedListener(this);
		LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		overlay = new Overlay(this);
		addContentView(overlay, params);
		overlay.setBalancerEnabled(settings.isBalancerEnabled());
		View view = layoutInflater.inflate(R.layout.camera_controllers, null);
		addContentView(view, params);
		// setting camera control layout dimensions
		captureLayout = (RelativeLayout) view.findViewById(R.id.captureLayout);
		zoomSeekBar = (VerticalSeekBar) view.findViewById(R.id.zoomSeekBar);
		zoomSeekBar.setOnSeekBarChangeListener(seekBarListener);
		// The zoom bar hides itself again 3000 ms after it is shown.
		zoomSeekBar.setAutoHide(true, 3000);
		resolutionButton = (ImageButton) findViewById(R.id.btnResoluation);
		resolutionButton.setOnClickListener(this);
		gridButton = (ImageButton) findViewById(R.id.btnGrid);
		gridButton.setOnClickListener(this);
		// Grid mode 1 shows the grid and 2 shows corners; any other saved value leaves the
		// overlay's own starting mode and the layout's default icon.
		if (settings.getGridMode() == 1) {
			overlay.setMode(1);
			gridButton.setImageResource(R.drawable.btn_grid);
		} else if (settings.getGridMode() == 2) {
			overlay.setMode(2);
			gridButton.setImageResource(R.drawable.btn_corner_on);
		}
		balancerButton = (ImageButton) findViewById(R.id.btnBalancer);
		balancerButton.setOnClickListener(this);
		if(overlay.isBalancerEnabled())
			balancerButton.setImageResource(R.drawable.btn_balancer_on);
		else 
			balancerButton.setImageResource(R.drawable.btn_balancer_off);
		
		flashButton = (ImageButton) findViewById(R.id.btnFlash);
		flashButton.setOnClickListener(this);
		captureButton = (CaptureButton) findViewById(R.id.btnCapture);
		captureButton.setOnClickListener(this);

		settingsButton = (ImageButton) findViewById(R.id.btnSettings);
		settingsButton.setOnClickListener(this);
		// settings layout
		settingsLayout = (LinearLayout) findViewById(R.id.settingsLayout);
		settingsLayout.setVisibility(View.INVISIBLE);

		singleBatchButton = (ImageButton) findViewById(R.id.btnSingleBatch);
		singleBatchButton.setOnClickListener(this);
		// Single mode is highlighted at start to match captureMode 0.
		singleBatchButton
				.setBackgroundColor(getResources().getColor(
						R.color.orangeColorLight));

		multipleBatchButton = (ImageButton) findViewById(R.id.btnMultipleBatch);
		multipleBatchButton.setOnClickListener(this);

		focusImage = (ImageView) findViewById(R.id.imgFocus);

		saveBatchButton = (ImageButton) findViewById(R.id.btnSaveBatch);
		saveBatchButton.setOnClickListener(this);
		cancelBatchButton = (ImageButton) findViewById(R.id.btnCancelBatch);
		cancelBatchButton.setOnClickListener(this);
		
		// Without a hardware back or home key the device is assumed to draw on-screen navigation
		// keys, so the capture bar is raised 50 dp from the bottom to stay above them.
		if (Build.VERSION.SDK_INT >= 19) {
			boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
			if (hasBack && hasHome) {
				hasSoftKeys = false;
			}
			else {
				hasSoftKeys = true;
				RelativeLayout.LayoutParams captureLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				captureLayoutParams.setMargins(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,50, getResources().getDisplayMetrics()));
				captureLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				captureLayout.setLayoutParams(captureLayoutParams);
			}
		}
		
		// settingsVisible starts false, so this call makes the settings row visible when the
		// screen opens.
		toggleSettings();
	}

	/**
	 * onPause releases the camera, so it is opened again on each resume. buildResolutionLabels
	 * runs first because it fills pictureWidth and pictureHeight before they are applied.
	 */
	protected void onResume() {
		super.onResume();
		Log.d("Bug", "onResume");
		saving = false;
		if(overlay.isBalancerEnabled())
			overlay.setSensorsActive(true);
		try {
			camera = Camera.open();
			preview.setCamera(camera);
			resolutionLabels = buildResolutionLabels();
			Parameters parameters = camera.getParameters();

			// setting picture size 
			parameters.setPictureSize(pictureWidth,pictureHeight);
			parameters.setPictureFormat(ImageFormat.JPEG);
			
			camera.cancelAutoFocus();
			List<String> FocusModes = parameters.getSupportedFocusModes();
			if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}else if(FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);
			preview.startPreview();
			preview.refreshPreview();
		} catch (RuntimeException r) {
			r.printStackTrace();
			// handle unknown error
			Toast.makeText(
					this,
					getResources().getString(
							R.string.FatalCameraError), Toast.LENGTH_LONG)
					.show();
		}
		if (camera == null) {
			Toast.makeText(this,
					getResources().getString(R.string.CameraError), Toast.LENGTH_LONG)
					.show();
		} else {
			// surfaceReady is true here only when a surface already exists, as when coming back
			// from pause. The zoom is then restored from the bar and the controls are turned back
			// on.
			if (surfaceReady) {
				preview.setZoomLevel(zoomSeekBar.getProgress()+1);
				preview.invalidate();
				Parameters params = camera.getParameters();
				params.setZoom(zoomSeekBar.getProgress());
				camera.cancelAutoFocus();
				List<String> FocusModes = params.getSupportedFocusModes();
				if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}else if(FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
				camera.setParameters(params);
				setControlsEnabled(true);
			}
		}
		orientationListener.enable();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Before API 12 only the capture button is turned. The two mode buttons are turned only while
	 * they are visible, and the cancel button is turned otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void rotateControls(int rotation){
		if(Build.VERSION.SDK_INT > 11){
			if(singleBatchButton.getVisibility() == View.VISIBLE){
				ObjectAnimator.ofFloat(singleBatchButton, "rotation", rotation).start();
				ObjectAnimator.ofFloat(multipleBatchButton, "rotation", rotation).start();
			}else{
				ObjectAnimator.ofFloat(cancelBatchButton, "rotation", rotation).start();
			}
			ObjectAnimator.ofFloat(saveBatchButton, "rotation", rotation).start();
			ObjectAnimator.ofFloat(flashButton, "rotation", rotation).start();
		}
		ObjectAnimator.ofFloat(captureButton, "rotation", rotation).start();
	}


	/**
	 * The preview is stopped and detached before release, and camera is set to null so that
	 * onClick and applyRotation ignore input until the next resume.
	 */
	protected void onPause() {
		super.onPause();
		orientationListener.disable();
		overlay.setSensorsActive(false);
		focusImage.setVisibility(View.INVISIBLE);
		focusImage.setImageResource(R.drawable.img_unfocused);
		if (camera != null) {
			preview.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * All button presses are ignored while no camera is open.
	 */
	public void onClick(View v) {
		if (camera != null) {
			switch (v.getId()) {
			case R.id.btnFlash:
				cycleFlashMode();
				break;
			case R.id.btnCapture:
				captureStartTime = new Date().getTime();
				// Disabling the button at once stops a second press from starting another capture;
				// takePicture turns it back on if it drops the press.
				captureButton.setEnabled(false);
				if(useAutoFocus)
					camera.autoFocus(autoFocusListener);
				else
					takePicture();
				break;
			case R.id.btnCancelBatch:
				finishBatch();
				break;
			case R.id.btnSaveBatch:
				finishWithResult(Activity.RESULT_OK);
				break;
			case R.id.btnGrid:
				cycleGridMode();
				break;
			case R.id.btnBalancer:
				toggleBalancer();
				break;
			case R.id.btnResoluation:
				showResolutionDialog();
				break;
			case R.id.btnSingleBatch:
				selectSingleMode();
				break;
			case R.id.btnMultipleBatch:
				selectBatchMode();
				break;
			case R.id.btnSettings:
				toggleSettings();
				break;
			}
		}
	}

	/**
	 * Tells the caller whether batch mode was on at the moment the activity finished.
	 */
	private void finishWithResult(int result) {
		Intent i = new Intent();
		i.putExtra("IS_BATCH_MODE", captureButton.isBatchModeEnabled());
		setResult(result, i);
		CameraActivity.this.finish();
	}

	/**
	 * Does nothing if single mode is already active or a save is running.
	 */
	private void selectSingleMode() {
		if (captureMode == 1 && !saving) {
			singleBatchButton.setBackgroundColor(getResources().getColor(
					R.color.orangeColorLight));
			multipleBatchButton.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			captureMode = 0;
			captureButton.setBatchModeEnabled(false);
			Toast toast = Toast.makeText(this,
					R.string.singleModeEnabled, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private void selectBatchMode() {
		if (captureMode == 0 && !saving) {
			Analytics.trackEvent(this, "Camera", "BatchMode", (long) 1);
			singleBatchButton.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			multipleBatchButton.setBackgroundColor(getResources().getColor(
					R.color.orangeColorLight));
			captureMode = 1;
			captureButton.setBatchModeEnabled(true);
			// The capture button shows the current number of batch pictures.
			captureButton.setSequence(batchCount.toString());
			Toast toast = Toast.makeText(this,
					R.string.batchModeEnabled, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private void toggleSettings() {
		if (!settingsVisible) {
			settingsLayout.setVisibility(View.VISIBLE);
			settingsVisible = true;
		} else {
			settingsLayout.setVisibility(View.INVISIBLE);
			settingsVisible = false;
		}
	}

	/**
	 * Reapplying the picture size before each shot makes the latest choice from the resolution
	 * dialog take effect. Controls stay disabled until saveImage turns them back on in batch mode;
	 * in single mode the activity finishes.
	 */
	private void takePicture() {

		// A press is dropped when the surface is not ready, a save is running, or the preview is
		// stopped, and the capture button is then enabled again.
		if (surfaceReady && !saving) {
			if (preview.isPreviewRunning()) {
				Parameters parameters = camera.getParameters();
				parameters.setPictureSize(pictureWidth, pictureHeight);
				camera.setParameters(parameters);
				// tracking capture settings
				trackCaptureSettings();
				if (captureButton.isBatchModeEnabled()) {
					saveBatchButton.setVisibility(View.GONE);
					cancelBatchButton.setVisibility(View.GONE);
					if(startSequence == sequenceNumber){
						singleBatchButton.setVisibility(View.GONE);
						multipleBatchButton.setVisibility(View.GONE);
					}
				}
				setControlsEnabled(false);
				camera.takePicture(shutterCallback, null, pictureCallback);
				return;
			}
		}
		captureButton.setEnabled(true);
	}

	/**
	 * Cycles on, then auto, then off, then on again. Any other mode is left as it is but still
	 * saved, and applyFlashSettings restores the saved mode when the camera is next ready.
	 */
	private void cycleFlashMode() {
		Parameters parameters = camera.getParameters();
		if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			flashButton.setImageResource(R.drawable.btn_flash_auto);
		} else if (parameters.getFlashMode().equals(
				Camera.Parameters.FLASH_MODE_AUTO)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			flashButton.setImageResource(R.drawable.btn_flash_off);
		} else if (parameters.getFlashMode().equals(
				Camera.Parameters.FLASH_MODE_OFF)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			flashButton.setImageResource(R.drawable.btn_flash_on);
		}
		camera.setParameters(parameters);
		settings.setFlashMode(parameters.getFlashMode());
	}

	/**
	 * Flips the overlay's balancer and saves the new state, so onCreate restores it next time.
	 */
	private void toggleBalancer() {
		if (overlay.isBalancerEnabled()) {
			balancerButton.setImageResource(R.drawable.btn_balancer_off);
			overlay.setBalancerEnabled(false);
			settings.setBalancerEnabled(false);
		} else {
			balancerButton.setImageResource(R.drawable.btn_balancer_on);
			overlay.setBalancerEnabled(true);
			settings.setBalancerEnabled(true);
		}
	}

	/**
	 * Cycles grid, then corners, then off, then grid again; any value other than 1 or 2 goes to
	 * grid.
	 */
	private void cycleGridMode() {
		if (overlay.getMode() == 1) {
			overlay.setMode(2);
			settings.setGridMode(2);
			gridButton.setImageResource(R.drawable.btn_corner_on);
		} else if (overlay.getMode() == 2) {
			overlay.setMode(0);
			settings.setGridMode(0);
			gridButton.setImageResource(R.drawable.btn_grid_corner_off);
		} else {
			overlay.setMode(1);
			settings.setGridMode(1);
			gridButton.setImageResource(R.drawable.btn_grid);
		}
	}

	/**
	 * The dialog is built once and reused. The row checked at build time is the option that
	 * matches the current picture size, or row 0 if none matches.
	 */
	private void showResolutionDialog() {
		if (resolutionDialog == null) {
			int selected = 0;
			for (int i = 0; i < resolutionOptions.size(); i++) {
				if (resolutionOptions.get(i).second.width == pictureWidth
						&& resolutionOptions.get(i).second.height == pictureHeight) {
					selected = i;
					break;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.Resolution))
					.setSingleChoiceItems(resolutionLabels, selected,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int index) {
									// Picking a size saves it, resets zoom to 0 on both the bar
									// and the camera, and asks the preview for a new layout so it
									// can fit the new size.
									resolutionDialog.dismiss();
									Parameters parameters = camera
											.getParameters();
									Size s = resolutionOptions.get(index).second;

									// setting preferences 
									settings.setPictureWidth(s.width);// width
									settings.setPictureHeight(s.height);// height
									pictureHeight =s.height;
									pictureWidth = s.width;
									zoomSeekBar.setProgressAndThumb(0);
									parameters.setZoom(0);
									parameters.setPictureSize(s.width, s.height);
									parameters.setPictureFormat(ImageFormat.JPEG);
									Log.d("Bug", "Zoom value is :"+zoomSeekBar.getProgress());
									camera.setParameters(parameters);
									preview.requestLayout();
								}
							});
			resolutionDialog = builder.create();
		}
		resolutionDialog.show();
	}

	/**
	 * The activity is passed as both arguments along with the folder, the first sequence number
	 * and the next unused one; the task reports back through the Listener interface.
	 */
	private void finishBatch() {
		BatchSaveTask task = new BatchSaveTask(folderName, startSequence, sequenceNumber,
				this, this);
		task.execute((Void) null, (Void) null, (Void) null);
	}


	/**
	 * The save and cancel batch buttons and the zoom bar are not included; pinch zoom is blocked
	 * instead through controlsEnabled in zoomListener.
	 */
	private void setControlsEnabled(boolean e) {
		controlsEnabled = e;
		flashButton.setEnabled(controlsEnabled);
		balancerButton.setEnabled(controlsEnabled);
		captureButton.setEnabled(controlsEnabled);
		singleBatchButton.setEnabled(controlsEnabled);
		multipleBatchButton.setEnabled(controlsEnabled);
		gridButton.setEnabled(controlsEnabled);
		resolutionButton.setEnabled(controlsEnabled);
		settingsButton.setEnabled(controlsEnabled);
	}

	/**
	 * Sorts the supported sizes by megapixels from largest to smallest and keeps those at least
	 * 1024 wide, one per rounded megapixel count, so the largest size in each group wins. For
	 * example, 4000x3000 gives "12M (4000X3000)", 3968x2976 (11.8) also rounds to 12 and is
	 * dropped, and 1024x768 (0.79) gives "1M (1024X768)".
	 */
	private CharSequence[] buildResolutionLabels() {
		List<Size> supportedSizes = camera.getParameters()
				.getSupportedPictureSizes();
		this.settings = new AppPreferences(getApplicationContext());
		List<Pair<Double, Size>> sizeList = new ArrayList<Pair<Double, Size>>();
		resolutionOptions = new ArrayList<Pair<Double, Size>>();
		for (int i = 0; i < supportedSizes.size(); i++) {
			Camera.Size size = supportedSizes.get(i);
			double megapixels = ((float) size.width * size.height)
					/ ((float) 1000000.0);
			sizeList.add(new Pair<Double, Size>(megapixels, size));
		}

		Collections.sort(sizeList, new Comparator<Object>() {
			@SuppressWarnings("unchecked")
			public int compare(Object obj1, Object obj2) {
				Pair<Double, Size> pair1 = (Pair<Double, Size>) obj1;
				Pair<Double, Size> pair2 = (Pair<Double, Size>) obj2;
				return pair1.first.compareTo(pair2.first);

			}
		});

		Collections.reverse(sizeList);

		ArrayList<CharSequence> resolutionStrings = new ArrayList<CharSequence>();
		ArrayList<Integer> roundedSizes = new ArrayList<Integer>();

		for (int i = 0; i < sizeList.size(); i++) {
			Size size = sizeList.get(i).second;
			if (size.width >= 1024) {
				double megapixels = ((double) size.width * size.height / 1000000.0);
				int roundedMegapixels = (int) Math.round(megapixels);
				if (roundedMegapixels > 0) {
					String label = roundedMegapixels + "M (" + size.width
							+ "X" + size.height + ")";
					if (!roundedSizes.contains(roundedMegapixels)) {
						resolutionOptions.add(sizeList.get(i));
						resolutionStrings.add(label);
						roundedSizes.add(roundedMegapixels);
					}
				}
			}
		}

		// if no size was added, add the largest available size labelled in kilopixels
		if (resolutionOptions.size() == 0) {
			Size size = sizeList.get(0).second;
			double kilopixels = ((double) size.width * size.height / 1000.0);
			int roundedKilopixels = (int) Math.round(kilopixels);
			if (roundedKilopixels > 0) {
				String label = roundedKilopixels + "K (" + size.width + "X"
						+ size.height + ")";
				if (!roundedSizes.contains(roundedKilopixels)) {
					resolutionOptions.add(sizeList.get(0));
					resolutionStrings.add(label);
					roundedSizes.add(roundedKilopixels);
				}
			}
		}

		// restoring the saved picture size, or the largest one if none is saved
		if (this.settings.getPictureWidth() == 0) {
			pictureHeight = resolutionOptions.get(0).second.height;
			pictureWidth = resolutionOptions.get(0).second.width;
		} else {
			pictureWidth = this.settings.getPictureWidth();
			pictureHeight= this.settings.getPictureHeight();
		}
		return resolutionStrings.toArray(new CharSequence[resolutionStrings
				.size()]);
	}

	/**
	 * In batch mode the back key runs finishBatch instead of closing the activity. The hardware
	 * camera key is reported unhandled and is not passed to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		Log.d("Bug", "entered back");

		if (keyCode == KeyEvent.KEYCODE_BACK && captureButton.isBatchModeEnabled()) {
			finishBatch();
			ret = true;
		} else {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_CAMERA:
					return false;
				}
			}

			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Called through the batch task listener interface; it closes the activity with
	 * RESULT_CANCELED.
	 */
	@Override
	public void cancelCapture() {
		setResult(Activity.RESULT_CANCELED);
		CameraActivity.this.finish();
	}

	/**
	 * The file is named imageName when that is not empty, otherwise folder/Image_<sequence>.jpg,
	 * so sequence 3 gives Image_3.jpg in the folder. If both are empty the name stays empty,
	 * opening the stream throws, and the capture counts as failed.
	 */
	private void saveImage(byte[] data) {
		FileOutputStream outSream = null;
		saving = true;
		String filename = "";
		if (imageName.length() > 0) {
			filename = imageName;
		} else if (folderName.length() > 0) {
			filename = folderName + "/Image_" + sequenceNumber + ".jpg";
		}
		Log.d("Bug", "File NAME: " + filename);
		File outFile = new File(filename);
		boolean success = false;
		try {
			outSream = new FileOutputStream(outFile);
			outSream.write(data);
			outSream.close();
			// Decoding only the bounds reads the header of the written file without building a
			// bitmap; success means the write finished without an exception.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(outFile.getAbsolutePath(), options);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream on the exception path too; on the normal path it has already been
			// closed.
			IOUtils.closeQuietly(outSream);
		}
		saving = false;
		// In batch mode the activity stays open: the sequence and the on-button counter move on
		// once the picture is saved, and the preview restarts. In single mode the activity
		// finishes with OK or CANCELED.
		if (captureButton.isBatchModeEnabled()) {
			setControlsEnabled(true);
			if (success) {
				sequenceNumber++;
				batchCount++;
			}
			captureButton.setSequence(batchCount.toString());
			preview.startPreview();
		} else {
			if (success) {
				finishWithResult(Activity.RESULT_OK);
			} else {
				finishWithResult(Activity.RESULT_CANCELED);
			}
		}

	}

	/**
	 * Sets the JPEG rotation so later pictures carry the given angle, and puts the current picture
	 * size, format and zoom back into the same parameters. Calls made while saving are skipped,
	 * and a RuntimeException from the camera is logged and swallowed.
	 */
	public void applyRotation(int rotation) {
		if (camera != null) {
			try {
				if (!saving) {
					Log.d("Bug", "rotation value: " + rotation);
					Camera.Parameters params = camera.getParameters();
					params.setPictureSize(
							params.getPictureSize().width, 
							params.getPictureSize().height);
					params.setPictureFormat(ImageFormat.JPEG);
					params.setRotation(rotation);
					params.setZoom(params.getZoom());
					camera.setParameters(params);
				}

			} catch (RuntimeException exception) {
				Log.d("Bug", "Exceptionnnnnnnnnnnnnnnnnnnnnn " + exception);
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Runs when the preview surface is ready. If neither continuous picture nor auto focus is
	 * offered, useAutoFocus keeps its earlier value, which starts as false.
	 */
	@Override
	public void onCameraReady() {
		surfaceReady = true;
		if (camera != null) {
			Parameters parameters = camera.getParameters();
			camera.cancelAutoFocus();
			List<String> FocusModes = parameters.getSupportedFocusModes();
			if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				useAutoFocus=false;
			}else if(FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				useAutoFocus=true;
			}
			if (parameters.isZoomSupported()) {
				maxZoom = parameters.getMaxZoom();
				preview.setMaxZoom(maxZoom);
				zoomSupported = true;
			} else {
				zoomSeekBar.setVisibility(View.INVISIBLE);
			}

			applyFlashSettings(parameters);
			resolutionLabels = buildResolutionLabels();
			// The bar runs from 0 to maxZoom - 1; for example, a maximum of 30 gives progress 0 to
			// 29.
			zoomSeekBar.setMax(maxZoom-1);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Keeps a 75 dp band clear at the top and bottom of the preview area given to the overlay. A
	 * full-height preview is clamped to 75 dp from each screen edge; a shorter one is moved inward
	 * by 75 dp, or by 50 dp when soft keys are present. At 2 px per dp on a 1920 px screen, a rect
	 * from 0 to 1920 becomes 150 to 1770.
	 */
	@Override
	public void adjustPreviewRect(Rect r) {
		int balancerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,75, getResources().getDisplayMetrics());
		int offset = balancerHeight;
		if(hasSoftKeys) {
			offset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,50, getResources().getDisplayMetrics());
		}
		if (r.height() >= screenHeight) {
			r.top = balancerHeight;
			r.bottom = screenHeight - balancerHeight;
		} else {
			r.top += offset;
			r.bottom -= offset;
		}
		overlay.setPreviewRect(r);
	}

	/**
	 * Hides the flash button when the camera cannot turn flash on. Otherwise a saved mode wins;
	 * with nothing saved, a default other than auto, off or on is replaced by auto. The icon then
	 * follows the resulting mode.
	 */
	public void applyFlashSettings(Parameters params) {
		if (!isFlashSupported()) {
			flashButton.setVisibility(View.GONE);
		} else {
			flashButton.setVisibility(View.VISIBLE);
			String defaultFlash = params.getFlashMode();
			String settingsFlash = settings.getFlashMode();
			if (settingsFlash.length() > 0) {
				params.setFlashMode(settingsFlash);
			} else if (!defaultFlash.equals(Camera.Parameters.FLASH_MODE_AUTO)
					&& !defaultFlash.equals(Camera.Parameters.FLASH_MODE_OFF)
					&& !defaultFlash.equals(Camera.Parameters.FLASH_MODE_ON)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			}

			if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
				flashButton.setImageResource(R.drawable.btn_flash_on);
			} else if (params.getFlashMode().equals(
					Camera.Parameters.FLASH_MODE_AUTO)) {
				flashButton.setImageResource(R.drawable.btn_flash_auto);
			} else if (params.getFlashMode().equals(
					Camera.Parameters.FLASH_MODE_OFF)) {
				flashButton.setImageResource(R.drawable.btn_flash_off);
			}
		}
	}

	/**
	 * The supported list is null when the camera reports no flash modes, and flash counts as
	 * supported only if "on" is in the list.
	 */
	private boolean isFlashSupported() {
		List<String> supportedModes = camera.getParameters()
				.getSupportedFlashModes();
		if (supportedModes != null) {
			for (String supportedMode : supportedModes) {
				if (Parameters.FLASH_MODE_ON.equals(supportedMode))
					return true;
			}
		}
		return false;
	}

	/**
	 * Sends three events for each capture, with labels such as "Capture (Batch mode ON)", "Capture
	 * (Grid mode Corner)" and "Capture (Balancer mode OFF)".
	 */
	private void trackCaptureSettings() {
		final String batchModeOption = "Capture (Batch mode ";
		final String gridModeOption = "Capture (Grid mode ";
		final String balancerModeOption = "Capture (Balancer mode ";

		if(captureButton.isBatchModeEnabled()){
			Analytics.trackEvent(this, "Camera", batchModeOption + "ON)", (long) 1);
		}else{
			Analytics.trackEvent(this, "Camera", batchModeOption + "OFF)", (long) 1);
		}
		
		if(overlay.getMode() == 1){
			Analytics.trackEvent(this, "Camera", gridModeOption + "Grid)", (long) 1);
		}else if(overlay.getMode() == 2){
			Analytics.trackEvent(this, "Camera", gridModeOption + "Corner)", (long) 1);
		}else{
			Analytics.trackEvent(this, "Camera", gridModeOption + "Off)", (long) 1);
		}
		
		if(overlay.isBalancerEnabled()){
			Analytics.trackEvent(this, "Camera", balancerModeOption + "ON)", (long) 1);
		}else{
			Analytics.trackEvent(this, "Camera", balancerModeOption + "OFF)", (long) 1);
		}
	}
}
