/*
 * Builds a dialog with no title whose only content is an indeterminate spinner; callers show and
 * dismiss it as a fragment.
 */
package com.calviren.printservice.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown while the printer connects.
 */
public class CustomProcessDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The title feature must be dropped before setContentView, which fixes the window's
        // features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setPadding(48, 48, 48, 48);
        dialog.setContentView(progressBar);
        return dialog;
    }
}
