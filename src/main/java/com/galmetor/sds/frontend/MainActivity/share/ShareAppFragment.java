/*
 * Wires two buttons: one builds a plain-text send intent with the app name and store link and
 * launches it in a chooser; the other builds an App Invite intent. Both are started from the host
 * activity, so their results arrive in the activity's onActivityResult, and the activity passes
 * them back through forwardActivityResult. shareSource is static so it lasts until that result
 * comes in.
 */
package com.galmetor.sds.frontend.MainActivity.share;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppLinks;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.util.Analytics;

/**
 * Shares the app's store link, or sends invitations (request 5, whose result MainActivity turns
 * into a free premium period).
 */
public class ShareAppFragment extends Fragment {

    /**
     * The activity uses these request codes to tell share results from invite results.
     */
    public static final int SHARE_REQUEST = 4;
    public static final int INVITE_REQUEST = 5;
    /**
     * Set on each share tap and used to label the result event.
     */
    private static String shareSource = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_app, container, false);
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read just before launching, so the logged label matches this share.
                shareSource = new AppPreferences(getActivity()).getShareSource();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text) + " " + AppLinks.getShareLink());
                // Started from the activity rather than the fragment, so the request code reaches
                // the activity unchanged.
                getActivity().startActivityForResult(Intent.createChooser(share, getString(R.string.action_share)), SHARE_REQUEST);
            }
        });
        rootView.findViewById(R.id.inviteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent invite = new AppInviteInvitation.IntentBuilder(getString(R.string.invite_title))
                        .setMessage(getString(R.string.share_app_text)).build();
                // When nothing can handle the invite intent, startActivityForResult throws and a
                // toast is shown instead.
                try {
                    getActivity().startActivityForResult(invite, INVITE_REQUEST);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getString(R.string.GooglePlayServicesNotFound), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    /** MainActivity hands every result here first; the share chooser's result is logged. */
    public static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        // Only share results are logged, and other request codes are ignored; for example, a
        // cancelled chooser with source S records "Cancelled S".
        if (requestCode == SHARE_REQUEST)
            Analytics.trackEvent(null, "Share App", (resultCode == Activity.RESULT_OK ? "Shared " : "Cancelled ") + shareSource, 1L);
    }
}
