package com.galmetor.sds.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.util.Analytics;

/**
 * The launcher: opens My Scans.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** Called when a capture request arrives while capture on start is set; it is logged. */
    public static void startCapture(Activity activity) {
        Analytics.trackEvent(activity, "Capture", "Capture on start", 1L);
    }
}
