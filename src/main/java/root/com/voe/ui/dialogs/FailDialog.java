/*
 * An AlertDialog built from the fail title and message resources; OK has no listener, so tapping
 * it only dismisses the dialog and the activity learns nothing of it.
 */
package root.com.voe.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import root.com.voe.R;

/**
 * Tells the user that rooting needs 500 coins and how to earn them.
 */
public class FailDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fail_title)
                .setMessage(R.string.fail_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
