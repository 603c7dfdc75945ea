/*
 * Lets the user pick between importing one image and several, then starts the matching picker from
 * whichever host fragment setup stored. The result goes to that host under request code 2 for one
 * image or 5 for several. setup has to be called before the user taps a choice.
 */
package com.galmetor.sds.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.galmetor.docufy.lite.R;

/**
 * Imports from the gallery: one image through the gallery's picker (request 2) or several
 * through the multiple image picker (request 5), started on the host fragment, which takes the
 * result.
 */
public class ImportDialog extends DialogFragment {

	/**
	 * Only used as the Context for the intent that opens the multiple image picker.
	 */
	private Activity activity;
	/**
	 * setup fills one of these two hosts, for platform or support fragments. start tries the
	 * platform one first.
	 */
	private android.app.Fragment hostFragment;
	private android.support.v4.app.Fragment supportHostFragment;

	public void setup(Activity activity, android.app.Fragment hostFragment) {
		this.activity = activity;
		this.hostFragment = hostFragment;
	}

	public void setup(Activity activity, android.support.v4.app.Fragment hostFragment) {
		this.activity = activity;
		this.supportHostFragment = hostFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] choices = {getString(R.string.import_one_image), getString(R.string.import_several_images)};
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.import_title)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the first entry of choices (one image through ACTION_PICK on
						// external images). Any other index opens AlbumSelectActivity.
						if (which == 0)
							start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
						else
							start(new Intent(activity, AlbumSelectActivity.class), 5);
					}
				})
				.create();
	}

	/**
	 * Starting from the fragment rather than the activity delivers the result to that fragment's
	 * onActivityResult. When neither host is set, nothing starts.
	 */
	private void start(Intent intent, int requestCode) {
		if (hostFragment != null)
			hostFragment.startActivityForResult(intent, requestCode);
		else if (supportHostFragment != null)
			supportHostFragment.startActivityForResult(intent, requestCode);
	}
}
