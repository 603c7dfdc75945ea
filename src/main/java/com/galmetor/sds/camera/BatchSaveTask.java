package com.galmetor.sds.camera;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Ends a batch that the user leaves: deletes the batch's pictures Image_<start>.jpg up to
 * Image_<next - 1>.jpg, with their copies in original/, then tells the listener.
 */
public class BatchSaveTask extends AsyncTask<Void, Void, Void> {

	public interface Listener {
		void cancelCapture();
	}

	private final String folderName;
	private final int startSequence, nextSequence;
	private final Listener listener;

	public BatchSaveTask(String folderName, int startSequence, int nextSequence, Context context, Listener listener) {
		this.folderName = folderName;
		this.startSequence = startSequence;
		this.nextSequence = nextSequence;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (int sequence = startSequence; sequence < nextSequence; sequence++) {
			new File(folderName, "Image_" + sequence + ".jpg").delete();
			new File(folderName, "original/Image_" + sequence + ".jpg").delete();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.cancelCapture();
	}
}
