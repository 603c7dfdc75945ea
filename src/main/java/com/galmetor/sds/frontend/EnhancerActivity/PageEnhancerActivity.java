/*
 * Runs a two-stage page editor over the image paths passed in the IMAGES extra: first a crop
 * stage, then an enhance stage, repeated for each path. onCreate posts a SaveTask that, while
 * imageLoading is still true, skips writing and only calls loadNextImage, which decodes the next
 * non-empty path, applies its EXIF rotation and maps detected document corners to crop points.
 * Accepting in the crop stage runs CropTask, which writes and reloads a cropped copy and opens the
 * effects panels. Accepting in the enhance stage runs SaveTask, which writes the cropper's last
 * image as JPEG and loads the next path, or finishes when none remain. The tasks and the UI thread
 * share imageIndex, editStage, imageLoading, currentBitmap and the effectParams array, so the
 * order of these calls matters.
 */
package com.galmetor.sds.frontend.EnhancerActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.dialogs.HelpDialog;
import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.document.library.ImageEnhancer;
import com.galmetor.sds.panels.EffectItem;
import com.galmetor.sds.panels.EffectPanel;
import com.galmetor.sds.panels.SeekBarItem;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PageNote;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.utils.ExifUtils;
import com.galmetor.sds.utils.ImageSizes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class PageEnhancerActivity extends AppCompatActivity implements View.OnClickListener {
	
	// Dialogs
	private HelpDialog helpDialog;
	/**
	 * Fragment tag passed when the first-run help dialog is shown.
	 */
	private String dialogTag = "ImageEnahncerDialog";
	private ProgressDialog progressDialog;
	private AlertDialog confirmDialog;
	
	// Views
	private ImageCropper imageCropper;
		/**
		 * verticalMode is passed to the EffectPanel constructor for the slider panel.
		 */
		private final int defaultMode = 0;
		private final int verticalMode = 1;
	private RelativeLayout quickActionLayout;
	private RelativeLayout seekBarQuickActionLayout;
	private ImageView rotateLeftButton;
	private ImageView unCropButton;
	private ImageView enableCropButton;
	private ImageView effectsButton;
	private ImageView effectsSeekBarButton;
	private MenuItem acceptItem;
	
	// Effects
	private EffectPanel effectPanel;
	private EffectPanel seekBarPanel;
	private SeekBar contrastBar;
	private SeekBar brightnessBar;
	private SeekBar detailsBar;

	// Attributes
	private int rotation;
	/**
	 * Values derived from the sliders. Contrast and brightness map progress 0..100 to -100..100 as
	 * (p - 50) * 2, so 75 gives 50. Details maps progress to 100 - p, so its default progress of
	 * 100 gives 0.
	 */
	private int contrastValue;
	private int brightnessValue;
	private int detailsValue;

	/**
	 * 0 while cropping and 1 while enhancing; the accept and back handlers branch on it.
	 */
	private int editStage = 0;
	/**
	 * True from onCreate until the first image is shown. While it is set, SaveTask writes nothing,
	 * and the loaders skip imageCropper.reset().
	 */
	private boolean imageLoading;
	/**
	 * Set when a path fails to decode or no paths remain; onSaved finishes the activity when it is
	 * set and no load is in progress.
	 */
	private boolean imageCorrupted;
	/**
	 * When true, deleteTempFiles leaves the document folders in place even when they are empty.
	 */
	private boolean addFromGallery;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * -1 unless the PAGE_ID extra supplies it; removePageNotes uses it to find the notes to
	 * delete.
	 */
	private int pageId = 0;
	/**
	 * 0 for a new import, where back in the crop stage asks for confirmation. When 1, accepting
	 * removes the page notes and SaveTask writes to the path with "original/" removed.
	 */
	private int reprocess = 0;
	
	/**
	 * Effect last started through applyEffect. It starts at -1, so the first call runs even for
	 * effect 0; it is also saved as the last effect.
	 */
	private int appliedEffect;
	/**
	 * Panel position of the highlighted effect; selectEffect restores its normal icon before
	 * highlighting the new one.
	 */
	private int selectedEffect;
	/**
	 * Flipped between 0 and 1 by the uncrop button, passed to setCropMode, and reset to 0 after
	 * each load.
	 */
	private int cropToggle;

	
	// Utility objects
	private Handler uiHandler;
	/**
	 * After a load it points one past the current image, which is why the tasks read
	 * imagePaths[imageIndex - 1].
	 */
	private int imageIndex;
	private ImageEnhancer imageEnhancer;
	private DocumentDetector documentDetector;
	/**
	 * Holds effect index, contrast, brightness and details, in that order, as passed to
	 * imageEnhancer.applyEffect.
	 */
	private int[] effectParams;
	private String contrastLabel;
	private String brightnessLabel;
	private String detailsLabel;
	private Paint paint;
	private String[] imagePaths;
	private AppPreferences settings;
	private int screenWidth, screenHeight;
	
	// Detected attributes
	private ImageCropper.CropPoint[] cropPoints;
	/**
	 * Crop points from detection, kept so LoadImageTask can restore them when back returns to the
	 * crop stage.
	 */
	private ImageCropper.CropPoint[] originalCropPoints;
	/**
	 * Flat array of x, y pairs read by toCropPoints.
	 */
	private double[] detectedCorners;
	
	// Bitmaps
	private Bitmap originalBitmap;
	private Bitmap currentBitmap;

	ImageLoader imageLoader;

	// Editing state
	public static boolean editing = false;

	/**
	 * Sets pageId to -1, creates the Handler that tasks post UI work to, and sets appliedEffect to
	 * -1 so the first applyEffect call is never skipped.
	 */
	public PageEnhancerActivity() {
		super();
		pageId = -1;
		uiHandler = new Handler();
		appliedEffect = -1;
	}
	
	/**
	 * Binds the views and buttons, builds both panels and the delete confirmation dialog, and
	 * reads the extras. The first image load starts only when extras are present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_enhancer);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		imageCorrupted = false;
		addFromGallery = false;

		paint = new Paint();
		
		// Bind views to objects
		imageCropper = (ImageCropper)findViewById(R.id.imageCropper);
		imageCropper.setActivity(this);
		
		quickActionLayout = (RelativeLayout)findViewById(R.id.quickaction);
		seekBarQuickActionLayout = (RelativeLayout)findViewById(R.id.seekbar_quickaction);
		rotateLeftButton = (ImageView)findViewById(R.id.rotateLeftBtn);
		unCropButton = (ImageView)findViewById(R.id.unCropBtn);
		enableCropButton = (ImageView)findViewById(R.id.enableCropBtn);
		effectsButton  = (ImageView)findViewById(R.id.effectsBtn);
		effectsSeekBarButton = (ImageView)findViewById(R.id.effectsSeekBarBtn);
		
		// Set buttons listeners
		rotateLeftButton.setOnClickListener(this);
		unCropButton.setOnClickListener(this);
		enableCropButton.setOnClickListener(this);
		effectsButton.setOnClickListener(this);
		effectsSeekBarButton.setOnClickListener(this);
		
		// Link objects for fast access
		documentDetector = DocumentDetector.getInstance();
		imageEnhancer = ImageEnhancer.getInstance();
		settings = new AppPreferences(this);
		
		// Prepare param labels
		contrastLabel = getResources().getString(R.string.effects_contrast) + " ";
		brightnessLabel = getResources().getString(R.string.effects_brightness) + " ";
		detailsLabel = getResources().getString(R.string.effects_details) + " ";
		
		// Create and bind effects panels
		createEffectPanel();
		createSeekBarPanel();

		// Create confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.DeleteDialogTitle)
				.setMessage(R.string.dialog_confirm)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked OK */
						imageCropper.clearImage();
						deleteTempFiles();
						// The caller receives result code 6 when the page is discarded through
						// this dialog.
						setResult(6);
						// onDestroy checks isRecycled, so recycling here does not recycle the
						// bitmap twice. There is no bitmap yet before the first image has loaded.
						if (currentBitmap != null) {
							currentBitmap.recycle();
						}
						if (originalBitmap != null) {
							originalBitmap.recycle();
						}
						finish();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
            /* User clicked Cancel */
			}
		});
		confirmDialog = builder.create();

		// Get extra info
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			imagePaths = extras.getStringArray("IMAGES");
			reprocess = extras.getInt("REPROCESS");
			pageId = extras.getInt("PAGE_ID", -1);
			addFromGallery = extras.getBoolean("add from gallery", false);

			// The screen size is read before the load is posted because decodeSampledBitmap picks
			// its decode target from it.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
			Log.d("DocumentEnhancerActiv", "width: " + screenWidth);
			Log.d("DocumentEnhancerActiv", "Height: "+ screenHeight);
			editing = true;
			imageLoading = true;
			// Read before setHelpShown(true) runs below, so on the first run, while the help
			// dialog is up, the initial load shows no progress dialog.
			final boolean showProgress = settings.isHelpShown();
			// The initial load runs as a SaveTask once the delay passes, after onCreate has
			// returned; imageLoading is true, so the task only loads the first image.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SaveTask saveTask = new SaveTask();
					saveTask.showProgress = showProgress;
					saveTask.execute();
				}
			}, 500);

		}
		
		// Show help dialog if it's the first time
		if (!settings.isHelpShown()) {
			helpDialog = new HelpDialog();
			helpDialog.show(getFragmentManager(), dialogTag);
			settings.setHelpShown(true);
		}

		// Get the image loader instance
		imageLoader = ImageLoader.getInstance();

		//set visibility of buttons
		rotateLeftButton.setVisibility(View.VISIBLE);
		unCropButton.setVisibility(View.VISIBLE);
		effectsButton.setVisibility(View.GONE);
		effectsSeekBarButton.setVisibility(View.GONE);
		//set title
		setTitle(R.string.crop);
	}
	
	/**
	 * The isRecycled check covers the paths where the confirm dialog or onSaved has already
	 * recycled currentBitmap.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			currentBitmap.recycle();
			currentBitmap = null;
		}
		imageCropper.release();
	}

	/**
	 * With no panel open, back in the crop stage either asks to discard a new import or cancels a
	 * reprocess, and back in the enhance stage reloads the page for cropping. With a panel open,
	 * back only closes panels and dialogs.
	 */
	@Override
	public void onBackPressed() {
		if (!seekBarPanel.isShowing() && !effectPanel.isShowing()){
			seekBarPanel.hide();
			effectPanel.hide();
			if (progressDialog != null){
				progressDialog.dismiss();
			}
			confirmDialog.dismiss();
			if(editStage == 0) {
				Intent resultIntent = new Intent();
				if(reprocess == 0) {
					confirmDialog.show();
				}
				else {
					imageCropper.clearImage();
					setResult(RESULT_CANCELED, resultIntent);
					finish();
				}
			} else {
				// Reloads imagePaths[imageIndex - 1] uncropped and restores the detected crop
				// points without advancing the index.
				new LoadImageTask().execute();
			}
		}
		else {
			seekBarPanel.hide();
			effectPanel.hide();
			if (progressDialog != null){
				progressDialog.dismiss();
			}
			confirmDialog.dismiss();
		}
	}
	
	/**
	 * Item ids 0..5 are passed to applyEffect, and selectEffect and the analytics array use them
	 * as positions too, so the ids must match the order of addItem.
	 */
	private void createEffectPanel() {
		
		// Create layouts/views
		ImageView none = new ImageView(this);
		none.setImageDrawable(getResources().getDrawable(R.drawable.btn_img_orignal));
		
		ImageView lighten = new ImageView(this);
		lighten.setImageDrawable(getResources().getDrawable(R.drawable.btn_light));

		ImageView magicColor = new ImageView(this);
		magicColor.setImageDrawable(getResources().getDrawable(R.drawable.btn_magic));

		ImageView gray = new ImageView(this);
		gray.setImageDrawable(getResources().getDrawable(R.drawable.btn_gray2));
		
		ImageView blackAndWhite = new ImageView(this);
		blackAndWhite.setImageDrawable(getResources().getDrawable(R.drawable.btn_bw));
		
		ImageView whiteAndBlack = new ImageView(this);
		whiteAndBlack.setImageDrawable(getResources().getDrawable(R.drawable.btn_wb));
		
		// Create items
		EffectItem originalItem = new EffectItem(0, getResources().getString(R.string.original), none);
		EffectItem lightenItem = new EffectItem(1, getResources().getString(R.string.lighten), lighten);
		EffectItem magicColorItem = new EffectItem(2, getResources().getString(R.string.magic_color), magicColor);
		EffectItem grayItem = new EffectItem(3, getResources().getString(R.string.gray), gray);
		EffectItem blackWhiteItem = new EffectItem(4, getResources().getString(R.string.black_white), blackAndWhite);
		EffectItem whiteBlackItem = new EffectItem(5, getResources().getString(R.string.white_black), whiteAndBlack);
		
		// Mark as selectable
		originalItem.setSelectable(true);
		lightenItem.setSelectable(true);
		magicColorItem.setSelectable(true);
		grayItem.setSelectable(true);
		blackWhiteItem.setSelectable(true);
		whiteBlackItem.setSelectable(true);
		
		effectPanel = new EffectPanel(this);
		seekBarPanel = new EffectPanel(this, verticalMode);

		effectPanel.addItem(originalItem);
		effectPanel.addItem(lightenItem);
		effectPanel.addItem(magicColorItem);
		effectPanel.addItem(grayItem);
		effectPanel.addItem(blackWhiteItem);
		effectPanel.addItem(whiteBlackItem);
		
		// The item id, not the position, is passed on, so re-tapping the active effect is ignored
		// by applyEffect.
		effectPanel.setOnEffectSelectedListener(new EffectPanel.OnEffectSelectedListener() {
			@Override
			public void onEffectSelected(EffectPanel panel, int position, int itemId) {
				applyEffect(itemId);
			}
		});
	}

	/**
	 * Builds a reset row followed by contrast, brightness and details rows; bindSeekBars finds
	 * their views by position, so this order must stay.
	 */
	private void createSeekBarPanel() {
		// The reset row's text view is the one label shared by all three sliders, and it starts at
		// the contrast default.
		SeekBarItem resetItem = new SeekBarItem(0, contrastLabel + "50%", null, getResources().getDrawable(R.drawable.btn_reset), null);
		SeekBarItem contrastItem = new SeekBarItem(1, null, getResources().getDrawable(R.drawable.img_low_contrast), getResources().getDrawable(R.drawable.img_high_contrast), new SeekBar(this));
		SeekBarItem brightnessItem = new SeekBarItem(2, null, getResources().getDrawable(R.drawable.img_low_brightness), getResources().getDrawable(R.drawable.img_high_brightness), new SeekBar(this));
		SeekBarItem detailsItem = new SeekBarItem(3, null, getResources().getDrawable(R.drawable.img_low_detailes), getResources().getDrawable(R.drawable.img_high_detailes), new SeekBar(this));

		contrastItem.setSelectable(true);
		brightnessItem.setSelectable(true);
		detailsItem.setSelectable(true);
		
		seekBarPanel = new EffectPanel(this, verticalMode);
		
		seekBarPanel.addItem(resetItem);
		seekBarPanel.addItem(contrastItem);
		seekBarPanel.addItem(brightnessItem);
		seekBarPanel.addItem(detailsItem);
		
		bindSeekBars();
	}
	
	/**
	 * Relies on the EffectPanel row layout: in row 0, child 0 is the label and child 3 the reset
	 * button, and in rows 1 to 3 child 2 is the seek bar. The shared label shows the slider moved
	 * last.
	 */
	private void bindSeekBars() {
		// Bind reset button to click
		
		ViewGroup panel = seekBarPanel.getContainer();
		final TextView valueLabel = (TextView)((ViewGroup)panel.getChildAt(0)).getChildAt(0);
		ImageView resetButton = (ImageView)((ViewGroup)panel.getChildAt(0)).getChildAt(3);
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setProgress fires onProgressChanged when the value changes, so the three derived
				// values are back at 0 before they are copied into effectParams.
				contrastBar.setProgress(50);
				brightnessBar.setProgress(50);
				detailsBar.setProgress(100);
				effectParams[1] = contrastValue;
				effectParams[2] = brightnessValue;
				effectParams[3] = detailsValue;
				applyEffectParams();
			}
		});

		contrastBar = (SeekBar)((ViewGroup)panel.getChildAt(1)).getChildAt(2);
		brightnessBar = (SeekBar)((ViewGroup)panel.getChildAt(2)).getChildAt(2);
		detailsBar = (SeekBar)((ViewGroup)panel.getChildAt(3)).getChildAt(2);
		
		// Set before the listeners are attached, so the derived values keep their default 0, which
		// matches these neutral positions.
		contrastBar.setProgress(50);
		brightnessBar.setProgress(50);
		detailsBar.setProgress(100);
		
		contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The effect reruns only when the finger lifts; onProgressChanged just updates the
				// label and the derived value.
				effectParams[1] = contrastValue;
				applyEffectParams();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				valueLabel.setText(contrastLabel + progress + "%");
				// For example, progress 0 gives -100, 50 gives 0 and 100 gives 100.
				contrastValue = (progress - 50) * 2;
			}
		});
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				effectParams[2] = brightnessValue;
				applyEffectParams();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				valueLabel.setText(brightnessLabel + progress + "%");
				brightnessValue = (progress - 50) * 2;
			}
		});
		detailsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				effectParams[3] = detailsValue;
				applyEffectParams();
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				valueLabel.setText(detailsLabel + progress + "%");
				// Inverted: progress 100 gives 0 and progress 30 gives 70.
				detailsValue = 100 - progress;
			}
		});
		
	}
	
	/**
	 * Reruns the selected effect with the slider values already copied into effectParams.
	 */
	private void applyEffectParams() {
		new EffectTask(effectParams[0]).execute();
	}

	/**
	 * A repeat of the applied effect does nothing; otherwise selectEffect zeroes the parameters
	 * and resets the sliders before the task starts.
	 */
	private void applyEffect(int index) {
		if(appliedEffect != index) {
			appliedEffect = index;
			selectEffect(index);
			new EffectTask(index).execute();
		}
	}
	
	/**
	 * Restores the old item's normal icon, sets the active icon on the new one, then resets
	 * effectParams and the sliders. It returns currentBitmap for index 0 and null for any other
	 * index.
	 */
	private Bitmap selectEffect(int index) {
		Bitmap effectBitmap = null;

		// Find panel views
		ViewGroup panel = effectPanel.getContainer();
		ImageView prevSelection = (ImageView)((ViewGroup)panel.getChildAt(selectedEffect)).getChildAt(0);
		ImageView currentSelection = (ImageView)((ViewGroup)panel.getChildAt(index)).getChildAt(0);
		
		// change icon of the previous selected effect
		switch(selectedEffect) {
		    case 0:
			    prevSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_img_orignal));
			    break;
		    case 1:
			    prevSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_light));
			    break;
		    case 2:
			    prevSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_magic));
			    break;
		    case 3:
			    prevSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_gray2));
			    break;
		    case 4:
			    prevSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_bw));
			    break;
		    case 5:
			    prevSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_wb));
			    break;
			default:
				break;
		}

		// change icon of the current selected effect
		switch(index) {
		    case 0:
			    effectBitmap = currentBitmap;
			    currentSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_img_orignal_active));
			    break;
		    case 1:
			    currentSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_light_active));
			    break;
		    case 2:
			    currentSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_magic_active));
			    break;
		    case 3:
			    currentSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_gray2_pressed));
			    break;
		    case 4:
			    currentSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_bw_active));
			    break;
		    case 5:
			    currentSelection.setImageDrawable(getResources().getDrawable(R.drawable.btn_wb_pressed));
		    default:
			    break;
		}

		selectedEffect = index;
		// Created here when no image load has created it yet.
		if(effectParams == null) {
			effectParams = new int[4];
		}
		effectParams[0] = index;
		effectParams[1] = 0;
		effectParams[2] = 0;
		effectParams[3] = 0;
		
		// These setProgress calls update the derived fields through the listeners, but not
		// effectParams, which stays zero until a slider is released.
		contrastBar.setProgress(50);
		brightnessBar.setProgress(50);
		detailsBar.setProgress(100);

		return effectBitmap;
	}
	
	/**
	 * Each branch hides the panel it does not toggle, so at most one panel is open at a time.
	 */
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		    case R.id.rotateLeftBtn:
		    	seekBarPanel.hide();
		    	effectPanel.hide();
				imageCropper.setImageRotation(0);
			    break;
		    case R.id.unCropBtn:
		    	seekBarPanel.hide();
		    	effectPanel.hide();
		    	// 0 becomes 1 and 1 becomes 0; the icon then shows the action the next tap will
		    	// perform.
		    	cropToggle = 1 - cropToggle;
		    	if(cropToggle == 1) {
		    		unCropButton.setImageResource(R.drawable.btn_crop);

		    	}
		    	else {
		    		unCropButton.setImageResource(R.drawable.btn_uncrop);

		    	}
				imageCropper.setCropMode(cropToggle);
		    	break;
			case R.id.enableCropBtn:
  		    	seekBarPanel.hide();
	    		effectPanel.hide();
				toggleEditing();
				break;
			case R.id.effectsBtn:
				seekBarPanel.hide();
				if(effectPanel.isShowing())
					effectPanel.hide();
				else
					effectPanel.show(quickActionLayout);
				// Redraws the cropper after the panel changes.
				imageCropper.invalidate();
				break;
			case R.id.effectsSeekBarBtn:
				effectPanel.hide();
				if(seekBarPanel.isShowing())
					seekBarPanel.hide();
				else
					seekBarPanel.show(seekBarQuickActionLayout);
				imageCropper.invalidate();
				break;
		}
	}

	/**
	 * Flips the static editing flag and redraws the cropper. The accept handler and onCreate set
	 * the flag true before their tasks, so the toggle at the end of each load leaves it false.
	 */
	private void toggleEditing() {
		effectPanel.hide();
		seekBarPanel.hide();
		editing = !editing;
		imageCropper.invalidate();
	}
	/**
	 * Runs on the UI thread through uiHandler after each load. It passes true to prepareImage,
	 * where the background loads pass false, then restores the crop rectangle from cropPoints.
	 */
	private void refreshCrop() {
		// Cache image
		currentBitmap = imageCropper.prepareImage(currentBitmap, rotation, true);

		// UI refresh
		imageCropper.setCropRectangle(cropPoints);
	}
	
	/**
	 * Runs on SaveTask's background thread. It skips empty paths, decodes the next one, advances
	 * imageIndex, and detects corners. A null imagePaths returns without setting any flag.
	 */
	private void loadNextImage() {
		
    	startTime = new Date().getTime();

		if(imagePaths == null)
			return;
		
		// skip empty paths
		while(imageIndex < imagePaths.length && imagePaths[imageIndex].equals(""))
			imageIndex++;
		
		if(imageIndex < imagePaths.length) {
				
			if (!imageLoading)
				imageCropper.reset();

			// Prepare for processing 
			Bitmap image = decodeSampledBitmap(imagePaths[imageIndex], true);
			if (image != null) {
				currentBitmap = image;
				// The post-increment reads the current path first, so from here on imageIndex
				// points one past this image.
				rotation = ExifUtils.getRotation(this, imagePaths[imageIndex++]);
				imageCropper.setBorderEnabled(true);
				currentBitmap = imageCropper.prepareImage(currentBitmap, rotation, false);

				//display elapsed document importing time
				endTime = new Date().getTime();
				long elapsedTime = endTime - startTime;
				Log.d("Import time", "" + elapsedTime);
				Analytics.trackTiming("Import Timing", elapsedTime, "Import Timing", "Import Timing");
				startTime = new Date().getTime();

					/* Auto Crop Process */
				// Detect using thumbnail for lower size
				Bitmap scaledBitmap = currentBitmap;
				// Detection works on a copy a third of the size when either side exceeds 1800. For
				// 2400x3200 the thumbnail is 800x1066, and both scale factors come out as 3.
				if (scaledBitmap.getWidth() > 1800 || scaledBitmap.getHeight() > 1800) {
					scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledBitmap.getWidth() / 3,
							scaledBitmap.getHeight() / 3, true);
				}
				// detectCorners returns the flat corner array that toCropPoints reads.
				detectedCorners = documentDetector.detectCorners(scaledBitmap);

				// Predict points
				cropPoints = toCropPoints(detectedCorners);
				float scaleX = currentBitmap.getWidth() / scaledBitmap.getWidth();
				float scaleY = currentBitmap.getHeight() / scaledBitmap.getHeight();
				// Maps each of the four thumbnail points back to full-image coordinates.
				for (int i = 0; i < 4; i++) {
					cropPoints[i].x *= scaleX;
					cropPoints[i].y *= scaleY;
				}
				// The same array is kept for LoadImageTask to restore.
				originalCropPoints = cropPoints;

				endTime = new Date().getTime();
				elapsedTime = endTime - startTime;
				Log.d("Detection time", "" + elapsedTime);
				Analytics.trackTiming("Auto Cropping Timing", elapsedTime, "Auto Cropping Timing", "Auto Cropping Timing");
				startTime = new Date().getTime();

				// Each new page starts with effect 0 and zero parameters.
				effectParams = new int[4];
			} else {
				// A Toast has to be shown on the UI thread, so the report and its flags are set
				// there.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.corrupted_img), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						imageCorrupted = true;
						imageLoading = false;
					}
				});
			}
		}
		else {
			// With no paths left, imageCorrupted marks the end of the list, and onSaved finishes
			// on it.
			imageCorrupted = true;
		}
	}
	
	/**
	 * Reads eight values as x0, y0, x1, y1 and so on. Java evaluates the arguments left to right,
	 * so each point takes x before y. An array shorter than eight throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static ImageCropper.CropPoint[] toCropPoints(double[] corners) {
		ImageCropper.CropPoint[] points = new ImageCropper.CropPoint[4];
		int cornersPointer = 0;
		for(int i = 0; i < points.length; i++) {
			points[i] = new ImageCropper.CropPoint((float)corners[cornersPointer++], (float)corners[cornersPointer++]);
		}
		return points;
	}
	
	/**
	 * For each non-empty path it deletes the image, its _cropped sibling and its copy in the
	 * original subfolder. For example, /docs/a/p1.jpg also removes /docs/a/p1_cropped.jpg and
	 * /docs/a/original/p1.jpg. Only the folder of the last path is checked for removal.
	 */
	private void deleteTempFiles() {
		
		String parent = "";
		String originalsPath = "";
		for(int i = 0; i < imagePaths.length; i++) {
			
			if(!imagePaths[i].equals("")) {
				String croppedPath = imagePaths[i].replace(".jpg", "_cropped.jpg");
				
				new File(imagePaths[i]).delete();
				new File(croppedPath).delete();

				int lastSlashIndex = imagePaths[i].lastIndexOf("/");
				parent = imagePaths[i].substring(0, lastSlashIndex); // to get document folder
				originalsPath = imagePaths[i].substring(0, lastSlashIndex) + "/original";
				String originalImageName = imagePaths[i].substring(lastSlashIndex + 1); // +1 to remove "/"
				String originalFilePath = originalsPath + "/" + originalImageName;
				new File(originalFilePath).delete();
				
			}
		}

		// Delete the document folders if they are left empty
		if(!parent.equals("") && !addFromGallery) {
			File documentFolder = new File(parent);
			File originalSubFolder = new File(originalsPath);
			
			if(originalSubFolder.exists() && originalSubFolder.listFiles().length == 0)
				originalSubFolder.delete();
			
			if(documentFolder.exists() && documentFolder.listFiles().length == 0)
				documentFolder.delete();
			
		}
	}
	
	/**
	 * Accept stays disabled until the first load's callback enables it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_page_enhancer, menu);
		acceptItem = menu.findItem(R.id.action_acceptEditing);
		acceptItem.setEnabled(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case  android.R.id.home:
				// The up button behaves exactly like back.
				onBackPressed();
				break;

			case R.id.action_acceptEditing:
				// Disabled at once so a second tap cannot start another task while one is running;
				// the load, crop and save callbacks enable it again.
				acceptItem.setEnabled(false);
				if (effectPanel.isShowing()) {
					effectPanel.hide();
				}
				if (seekBarPanel.isShowing()) {
					seekBarPanel.hide();
				}
				if (editStage == 0) {
					// In the crop stage, only a valid crop rectangle starts CropTask.
					if (imageCropper.hasValidCrop()) {
						editing = true;

						new CropTask().execute();
					} else {
						Toast toaster = Toast.makeText(getApplicationContext(), getResources().getString(R.string.CropFail), Toast.LENGTH_SHORT);
						toaster.setGravity(Gravity.CENTER, 0, 0);
						toaster.show();
					}
				} else {
					Intent resultIntent = new Intent();
					editing = true;
					// For a reprocessed page the notes tied to pageId are removed before the new
					// image is saved.
					if (reprocess == 1)
						removePageNotes();

					if (effectParams[0] < 0 && effectParams[0] > 6) {
						effectParams[0] = 0;
						appliedEffect = 0;
					}

					//capture event by type of enhancement
					String[] eventStrings = getResources().getStringArray(R.array.utils_effects_items_events);
					// The effect index picks the analytics label, so the array needs an entry for
					// each effect id.
					String effectString = eventStrings[effectParams[0]];
					Analytics.trackEvent(this, "Enhancement", effectString, 1L);

					// Stores the slider positions and effect so onCropped can apply them to the
					// next page.
					settings.setContrast(contrastBar.getProgress());
					settings.setBrightness(brightnessBar.getProgress());
					settings.setDetails(detailsBar.getProgress());
					settings.setLastEffect(appliedEffect);

					// SaveTask writes the page and loads the next; the result is set now, and the
					// activity finishes later in onSaved.
					new SaveTask().execute();

					setResult(RESULT_OK, resultIntent);
				}
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Deletes every PageNote loaded for pageId, then calls update(pageId, 0) on the Note fetched
	 * with the same id.
	 */
	private void removePageNotes() {
		List<PageNote> pageNotes = PageNote.loadForNote(pageId, this);
		for(int i = 0; i < pageNotes.size(); i++) {
			PageNote.delete(pageId, pageNotes.get(i).getId(), this);
		}
		Note.getById(pageId, this).update(pageId, 0);
	}
	
	/**
	 * Used by back in the enhance stage: it reloads the current source image without advancing and
	 * returns to the crop stage.
	 */
	public class LoadImageTask extends AsyncTask<Void, Void, Void> {
		
		boolean showProgress = true;
		
		@Override
		protected void onPreExecute() {
			
			if(showProgress)
				progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null, getResources().getString(R.string.crop_processing));
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadImage(params);
		}
		
		/**
		 * Decodes with uncropped set to true, the larger target, and restores the originally
		 * detected points.
		 */
		protected Void loadImage(Void... params) {
			if (!imageLoading)
				imageCropper.reset();
			if(imageLoader == null)
				imageLoader = ImageLoader.getInstance();
			// Prepare for processing
			Bitmap image = decodeSampledBitmap(imagePaths[imageIndex - 1], true);
			rotation = ExifUtils.getRotation(PageEnhancerActivity.this, imagePaths[imageIndex - 1]);
			if (image != null) {
				currentBitmap = image;
				imageCropper.setBorderEnabled(true);
				currentBitmap = imageCropper.prepareImage(currentBitmap, rotation, false);
				cropPoints = originalCropPoints;

				effectParams = new int[4];
			} else {
				Log.d("DocumentEnhancerActiv", "Cannot load image");
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			onImageLoaded(result);
		}

		/**
		 * The posted runnable runs after the messages already queued; it refreshes the crop,
		 * enables the controls and toggles the editing flag.
		 */
		protected void onImageLoaded(Void result) {
			editStage = 0;
			setTitle(R.string.crop);
			rotateLeftButton.setVisibility(View.VISIBLE);
			unCropButton.setVisibility(View.VISIBLE);
			enableCropButton.setVisibility(View.VISIBLE);
			effectsButton.setVisibility(View.GONE);
			effectsSeekBarButton.setVisibility(View.GONE);

			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshCrop();

					if (showProgress && progressDialog != null)
						progressDialog.dismiss();

					imageLoading = false;
					rotateLeftButton.setEnabled(true);
					acceptItem.setEnabled(true);
					cropToggle = 0;
					unCropButton.setImageResource(R.drawable.btn_uncrop);
					toggleEditing();
				}
			}, 0);

		}

	}
	
	/**
	 * The paths are taken when the task is constructed on the UI thread; for example p1.jpg gives
	 * p1_cropped.jpg.
	 */
	public class CropTask extends AsyncTask<Void, Void, Void> {
		
		String sourcePath = imagePaths[imageIndex - 1];
		String croppedPath = sourcePath.replace(".jpg", "_cropped.jpg");
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null, getResources().getString(R.string.crop_processing));
		}

		@Override
		protected Void doInBackground(Void... params) {
			return cropImage(params);
		}
		
		/**
		 * Writes the crop to a file, then decodes it with uncropped false, a smaller target. If
		 * decoding fails, currentBitmap keeps the previous image.
		 */
		protected Void cropImage(Void... params) {
			Bitmap selectedImage = imageCropper.getLastImage();
			// Save image cropped to file
			documentDetector.cropToFile(selectedImage, imageCropper.getCropRectangle(), croppedPath);
			Bitmap croppedImage = decodeSampledBitmap(croppedPath, false);
			if (croppedImage != null) {
				currentBitmap = croppedImage;
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			onCropped(result);
		}
		
		/**
		 * Switches to the enhance stage. Rotation comes from the cropped file's EXIF, and
		 * prepareImage runs with false and then true, as a load followed by refreshCrop does.
		 */
		protected void onCropped(Void result) {
			imageCropper.reset();
			rotation = ExifUtils.getRotation(PageEnhancerActivity.this, croppedPath);
			imageCropper.setBorderEnabled(false);
			currentBitmap = imageCropper.prepareImage(currentBitmap, rotation, false);
			currentBitmap = imageCropper.prepareImage(currentBitmap, rotation, true);
			editStage = 1;
			rotateLeftButton.setVisibility(View.VISIBLE);
			unCropButton.setVisibility(View.GONE);
			enableCropButton.setVisibility(View.GONE);
			effectsButton.setVisibility(View.VISIBLE);
			effectsSeekBarButton.setVisibility(View.VISIBLE);
			acceptItem.setEnabled(true);
			// applyEffect below passes this index to selectEffect, which zeroes the slider
			// parameters, so those are restored afterwards.
			effectParams[0] = settings.getLastEffect();
			progressDialog.dismiss();

			//retrieve last applied effect
			applyEffect(effectParams[0]);

			// Apply the last applied effect settings
			contrastBar.setProgress(settings.getContrast());
			brightnessBar.setProgress(settings.getBrightness());
			detailsBar.setProgress(settings.getDetails());

			// The setProgress calls above have recomputed the three derived values through the
			// listeners.
			effectParams[1] = contrastValue;
			effectParams[2] = brightnessValue;
			effectParams[3] = detailsValue;
			applyEffectParams();

			setTitle(R.string.help_enhance_title);

			//show effects panel
			effectPanel.show(quickActionLayout);
		}

	}
	
	/**
	 * Serves both as the initial loader, while imageLoading is true, and as the saver in the
	 * enhance stage. After a successful write it removes the cropped temp file and loads the next
	 * page.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		boolean showProgress = true;
		// Set when the page cannot be written: the page then stays open with its edit.
		boolean saveFailed = false;

		@Override
		protected void onPreExecute() {

			if(showProgress)
				progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null, getResources().getString(R.string.crop_processing));

		}

		@Override
		protected Void doInBackground(Void... params) {
			return saveAndProcess(params);
		}

		protected Void saveAndProcess(Void... params) {

			if (!imageLoading) {

				startTime = new Date().getTime();

				String sourcePath = imagePaths[imageIndex - 1];

				// A new import overwrites its own source path; a reprocess writes beside it.
				if (reprocess == 0) {
					try {
						FileOutputStream out;
						File imgFile = new File(sourcePath);
						out = new FileOutputStream(imgFile);

						// compress returns false when it cannot write; an exception also sets
						// saveFailed, through the catch below.
						saveFailed = !imageCropper.getLastImage().compress(Bitmap.CompressFormat.JPEG, 85, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
						saveFailed = true;
					}
				} else {
					// For example, /docs/a/original/p1.jpg is written to /docs/a/p1.jpg.
					String newSourcePath = imagePaths[imageIndex - 1].replace("original/", "");
					try {
						FileOutputStream out;
						File imgFile = new File(newSourcePath);
						out = new FileOutputStream(imgFile);

						saveFailed = !imageCropper.getLastImage().compress(Bitmap.CompressFormat.JPEG, 85, out);
						out.close();

					} catch (Exception e) {
						e.printStackTrace();
						saveFailed = true;
					}
				}
				// On failure the index is not advanced, so the current page stays loaded.
				if (saveFailed)
					return null;

				// Removes the temp file CropTask wrote, once the page itself is saved.
				String croppedPath = sourcePath.replace(".jpg", "_cropped.jpg");
				File imageFile = new File(croppedPath);
				imageFile.delete();

				//display elapsed saving and processing time
				endTime = new Date().getTime();
				long elapsedTime = endTime - startTime;
				Log.d("Processing time", "" + elapsedTime);
				Analytics.trackTiming("Image saving and processing Timing", elapsedTime, "Image saving and processing Timing", "Image saving and processing Timing");

			}
			// Advances to the next path, unless the page could not be saved. When none remain,
			// imageCorrupted is set, and onSaved uses that to finish the activity.
			loadNextImage();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			onSaved(result);
		}

		/**
		 * On failure it keeps the enhance stage, enables accept again and reports the error.
		 * Otherwise it returns to the crop stage and either finishes or shows the next page.
		 */
		protected void onSaved(Void result) {
			if (saveFailed) {
				progressDialog.dismiss();
				acceptItem.setEnabled(true);
				Toast toaster = Toast.makeText(getApplicationContext(), getResources().getString(R.string.page_save_failed), Toast.LENGTH_SHORT);
				toaster.setGravity(Gravity.CENTER, 0, 0);
				toaster.show();
				return;
			}
			editStage = 0;
			setTitle(R.string.crop);
			rotateLeftButton.setVisibility(View.VISIBLE);
			unCropButton.setVisibility(View.VISIBLE);
			enableCropButton.setVisibility(View.VISIBLE);
			effectsButton.setVisibility(View.GONE);
			effectsSeekBarButton.setVisibility(View.GONE);

			// The list is exhausted: the activity finishes, the import is marked finished and both
			// bitmaps are recycled.
			if (!imageLoading && imageCorrupted == true) {
				finish();
				settings.setImportFinished(true);
				if (currentBitmap != null)
					currentBitmap.recycle();
				if (originalBitmap != null)
					originalBitmap.recycle();
			}
			else {
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshCrop();
						// Dismissal is wrapped because the dialog's window may no longer be
						// attached; that case is only logged.
						try {
							if (showProgress && progressDialog != null)
								progressDialog.dismiss();
						}
						catch (Exception e) {
							Log.d("DocumentEnhancerActiv", "View not attached");
						}
						if (editStage != 0) {
							applyEffect(settings.getLastEffect());
						}

						imageLoading = false;
						rotateLeftButton.setEnabled(true);
						acceptItem.setEnabled(true);
						cropToggle = 0;
						unCropButton.setImageResource(R.drawable.btn_uncrop);
						if (editStage != 0) {
							contrastBar.setProgress(settings.getContrast());
							brightnessBar.setProgress(settings.getBrightness());
							detailsBar.setProgress(settings.getDetails());
						}
						toggleEditing();
					}
				}, 0);
			}
		}

	}
	
	/**
	 * Always starts from currentBitmap, which the task never replaces, so each run enhances the
	 * unenhanced image and effects do not stack.
	 */
	public class EffectTask extends AsyncTask<Void, Void, Void> {
		Bitmap resultBitmap;
		int effectIndex;
		
		public EffectTask(int effectIndex) {
			this.effectIndex = effectIndex;
		}
		
		@Override
		protected void onPreExecute() {
			// Assumes an earlier task has created a progress dialog; one already showing is
			// reused, as when onCropped starts two effect runs back to back.
			if(!progressDialog.isShowing())
				progressDialog = ProgressDialog.show(PageEnhancerActivity.this, null, getResources().getString(R.string.effects_processing));
		}

		@Override
		protected Void doInBackground(Void... params) {
			return applyEffect(params);
		}
		
		protected Void applyEffect(Void... params) {

			// Effect 0 with all sliders neutral shows currentBitmap as it is. The check reads the
			// live slider fields, not effectParams.
			if(effectIndex == 0 && brightnessValue == 0 && contrastValue == 0 && detailsValue == 0)
				resultBitmap =  currentBitmap;
			else
				resultBitmap = imageEnhancer.applyEffect(currentBitmap, effectParams[0], effectParams[1], effectParams[2], effectParams[3]);
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			onEffectApplied(result);
		}

		protected void onEffectApplied(Void result) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null)
						progressDialog.dismiss();

					// Displays the result at the cropper's current rotation angle.
					imageCropper.showImage(resultBitmap, imageCropper.getRotationAngle());
				}
			}, 0);
		}

	}
	
	/**
	 * Shows or hides the uncrop button on request.
	 */
	public void setUnCropVisible(Boolean visible){
		if(!visible) {
			unCropButton.setVisibility(View.GONE);
		}
		else {
			unCropButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Clears the ImageLoader memory cache before each decode. Any exception during decoding is
	 * caught, and the method then returns null, which the loaders treat as an unreadable image.
	 */
	private Bitmap decodeSampledBitmap(String imagePath, boolean uncropped) {
		ImageLoader.getInstance().clearMemoryCache();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Choose the decode target from the screen size. 1920*480 is 921,600 px. A 480x800 screen,
		// at 384,000 px, decodes toward twice its size, or 1.5x when uncropped is false. Larger
		// screens use 1.5x, or the screen size itself.
		if (screenHeight * screenWidth < 1920 * 480) {
			if (uncropped) {
				ImageSizes.setSampleSize(options, imagePath, screenWidth * 2, screenHeight * 2);
			} else {
				ImageSizes.setSampleSize(options, imagePath, (float) (screenWidth * 1.5), (float) (screenHeight * 1.5));
			}
		}
		else {
			if (uncropped) {
				ImageSizes.setSampleSize(options, imagePath, (float) (screenWidth * 1.5), (float) (screenHeight * 1.5));
			} else {
				ImageSizes.setSampleSize(options, imagePath, screenWidth, screenHeight);
			}
		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(imagePath, options);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}
}
