/*
 * Copies the given images to their target names, avoiding name clashes, then shares every file in
 * the directory from Analytics.getCacheDirectory through a chooser. The share uses
 * ACTION_SEND_MULTIPLE, the email signature text and the given subject. Copying runs in
 * ShareTask's background step and sharing in its onPostExecute, behind a non-cancelable progress
 * dialog. Paths, names, subject, instance and context are static, so the task reaches the latest
 * dialog. An IOException during copying empties the cache directory; onPostExecute then finds no
 * files and shows the PDFShareFailed message.
 */
package com.galmetor.sds.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.util.Analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ShareImagesDialog extends DialogFragment {
    public static String[] sourcePaths;
    public static String[] targetNames;

    /**
     * Holds an empty string until a dialog is constructed with a subject.
     */
    public static String subject = "";

    private static ShareImagesDialog instance;
    private static Context appContext;



    /**
     * listFiles returns null when the directory is missing or is not a directory, and then nothing
     * is deleted; File.delete leaves non-empty subdirectories in place.
     */
    public static void clearCache() {
        File cache = new File(Analytics.getCacheDirectory());
        File[] files = cache.listFiles();

        if (files != null)
            for (int iFile = 0; iFile < files.length; iFile++)
                files[iFile].delete();
    }

    public void copyFiles(String[] sourcePaths, String[] targetNames) throws IOException {
        File cache = new File(Analytics.getCacheDirectory());
        // mkdirs returns false without error when the directory already exists.
        cache.mkdirs();

        for (int iImage = 0; iImage < sourcePaths.length; iImage++) {
            // Null source entries are skipped; targetNames is indexed in parallel, so it needs at
            // least as many entries.
            if (sourcePaths[iImage] != null) {
                // The extension keeps its dot: "/a/scan.jpg" gives ".jpg", so targetPath always
                // contains a dot for the suffix step below.
                String extension = sourcePaths[iImage].substring(sourcePaths[iImage].lastIndexOf("."));
                String targetPath = targetNames[iImage] + extension;

                String dstPath = targetPath;
                int suffix = 0;
                // The suffix goes before the last dot: if "Page.jpg" and "Page (1).jpg" both
                // exist, the copy becomes "Page (2).jpg".
                while (new File(dstPath).exists()) {
                    suffix++;

                    int index = targetPath.lastIndexOf(".");
                    dstPath = targetPath.substring(0, index) + " (" + suffix + ")" + targetPath.substring(index);
                }

                InputStream in = new FileInputStream(new File(sourcePaths[iImage]));
                try {
                    OutputStream out = new FileOutputStream(new File(dstPath));
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        }
    }

    public ShareImagesDialog(String[] imagePaths, String[] imageNames, String shareSubject) {
        // set any params that you will require by
        // your background thread..
        super();

        sourcePaths = imagePaths;
        targetNames = imageNames;
        subject = shareSubject;

        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanseState){
        super.onCreate(savedInstanseState);
        setCancelable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        appContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mProgressView = inflater.inflate(R.layout.progress_dialog_fragment, null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (!ShareTask.running)
            new ShareTask().execute();

        return mProgressView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ShareTask.completed = true;

        // started but not running means copying ended and onPostExecute has not yet cleared
        // started, so the dialog dismisses itself.
        if (ShareTask.started && !ShareTask.running) {
            // Share finished while the dialog was in the background, dismiss dialog
            ShareTask.started = false;

            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static class ShareTask
            extends AsyncTask<Void, Integer, Void> {

        public static boolean running = false;
        public static boolean started = false;
        public static boolean completed = true;

        @Override
        protected Void doInBackground(Void... params) {
            // Without an instance there is nothing to copy; running is still cleared below.
            if (instance != null) {
                running = true;
                started = true;

                try {
                    instance.copyFiles(sourcePaths, targetNames);
                    completed = true;
                } catch (IOException e) {
                    // completed stays true after a failure, so onPostExecute still runs and
                    // reports on what is left in the cache.
                    clearCache();
                    e.printStackTrace();
                }
            }
            running = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(null);

            if (completed && instance!= null) {
                File cache = new File(Analytics.getCacheDirectory());
                cache.mkdirs();
                // Every file present in the cache directory is shared, not only those copied in
                // this run.
                File[] imageFiles = cache.listFiles();

                // An empty directory gives the PDFShareFailed message; entries that are null are
                // skipped, and if none remain, PickImage is shown instead.
                if (imageFiles.length > 0) {
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    for (int iImage = 0; iImage < imageFiles.length; iImage++) {
                        if (imageFiles[iImage] != null)
                            imageUris.add(Uri.fromFile(imageFiles[iImage]));
                    }

                    if (imageUris.size() > 0) {
                        Intent shareIntent = new Intent();

                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, appContext.getResources().getString(R.string.email_signature));
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                        // appContext is the activity stored in onAttach, so the chooser starts in
                        // its task with no extra intent flags.
                        appContext.startActivity(Intent.createChooser(shareIntent, appContext.getResources().getText(R.string.send_image_to)));
                    }
                    else
                        Toast.makeText
                                (appContext, appContext.getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT)
                                .show();
                }
                else
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.PDFShareFailed), Toast.LENGTH_SHORT).show();

                // Clearing started before dismissing stops onResume from dismissing the dialog a
                // second time.
                started = false;
                instance.dismiss();
            }
        }
    }
}
