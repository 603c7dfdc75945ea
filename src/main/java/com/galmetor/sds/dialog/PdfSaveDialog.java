/*
 * Copies a PDF to a destination path with ".pdf" appended while a non-cancelable progress dialog
 * is shown, then reports the outcome with a toast. onCreateView starts SavePdfTask, whose
 * background step calls savePdf through the static instance. Its onPostExecute shows the toast,
 * may offer the SharingDialog recommendation, and dismisses the dialog. Paths, instance, context,
 * fragment manager and activity are static, so the argument-less constructor used on recreation
 * still sees what the two-argument one set.
 */
package com.galmetor.sds.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.dialogs.SharingDialog;
import com.galmetor.sds.AppPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("ValidFragment")
public class PdfSaveDialog extends DialogFragment {
    public static String pdfSource;
    public static String pdfDestination;
    private static PdfSaveDialog instance;
    private static Context appContext;
    /**
     * Captured in onCreate so onPostExecute can show the SharingDialog without a fragment
     * reference of its own.
     */
    public static FragmentManager fragmentManager = null;
    private static Activity hostActivity = null;

    public PdfSaveDialog() {
        super();

        instance = this;
    }

    public PdfSaveDialog(String _pdfSource, String _pdfDestination) {
        // set any params that you will require by
        // your background thread..
        super();

        pdfSource = _pdfSource;
        pdfDestination = _pdfDestination;

        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanseState){
        super.onCreate(savedInstanseState);
        setCancelable(false);

        fragmentManager = getFragmentManager();

        hostActivity = getActivity();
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

        // running is set in the background step and cleared when it ends, so recreating the view
        // during a save does not start a second copy.
        if (!SavePdfTask.running)
            new SavePdfTask().execute();

        return mProgressView;
    }

    public void savePdf(String pdfSource, String pdfDestination) throws IOException {
        // Callers pass the destination without an extension: "/docs/Report" becomes
        // "/docs/Report.pdf", and an existing file there is truncated and overwritten.
        pdfDestination = pdfDestination + ".pdf";

        Log.d("Save PDF", "PDF Src: " + pdfSource);
        Log.d("Save PDF", "PDF Dst: " + pdfDestination);

        InputStream in = new FileInputStream(pdfSource);
        try {
            OutputStream out = new FileOutputStream(pdfDestination);
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read.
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

    @Override
    public void onResume() {
        super.onResume();

        SavePdfTask.completed = true;

        // started but not running means the copy ended and onPostExecute has not yet cleared
        // started, so the dialog dismisses itself here.
        if (SavePdfTask.started && !SavePdfTask.running) {
            // Save finished while the dialog was in the background, dismiss dialog
            SavePdfTask.started = false;

            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static class SavePdfTask
            extends AsyncTask<Void, Integer, Void> {

        public static boolean running = false;
        public static boolean started = false;
        public static boolean completed = true;
        /**
         * Chooses the message in onPostExecute: pdf_saved after a clean copy, pdf_faild after an
         * IOException.
         */
        public static boolean saved = false;

        @Override
        protected Void doInBackground(Void... params) {
            // With no instance, nothing is copied and started keeps its previous value.
            if (instance != null) {
                running = true;
                started = true;

                try {
                    instance.savePdf(pdfSource, pdfDestination);
                    completed = true;
                    saved = true;
                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
            // Cleared after success and failure alike, so a later dialog can start a new save.
            running = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(null);

            if (completed && instance!= null) {
                if (saved) {
                    Toast.makeText(appContext,R.string.pdf_saved, Toast.LENGTH_LONG ).show();
                    AppPreferences prefs = new AppPreferences(hostActivity);
                    // Offered only after a successful save, when enabled in preferences and at
                    // least 6 days have passed by Analytics.daysSince; a time 5 days back shows
                    // nothing, 6 days shows the dialog and marks it shown.
                    if ( prefs.isRecommendUsEnabled()
                            && Analytics.daysSince(prefs.getRecommendUsTime()) >= 6) {
                        new SharingDialog().show( fragmentManager, "RecommendUsDialog" );
                        prefs.markRecommendUsShown();
                    }
                }
                else
                    Toast.makeText(appContext,R.string.pdf_faild, Toast.LENGTH_LONG ).show();

                // Clearing started before dismissing stops onResume from dismissing the dialog a
                // second time.
                started = false;
                instance.dismiss();
            }
        }
    }
}
