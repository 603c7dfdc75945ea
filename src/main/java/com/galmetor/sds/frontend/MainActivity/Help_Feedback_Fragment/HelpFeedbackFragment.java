/*
 * Inflates the help layout and wires its feedback button to open a mail composer addressed to the
 * support address from AppLinks, with a preset subject line.
 */
package com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppLinks;

/**
 * How to scan, and a button that writes to support.
 */
public class HelpFeedbackFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_feedback, container, false);
        rootView.findViewById(R.id.feedbackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mail.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppLinks.getSupportEmail()));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                // When no app can send mail, startActivity throws ActivityNotFoundException; a
                // short toast is shown instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getString(R.string.NoHandlerForThisFileType), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }
}
