/*
 * onCreateDialog credits the bonus through SharedPreferencesManager and calls update on the host
 * activity, then builds an AlertDialog whose OK only closes it. The host activity has to implement
 * CallBackCoins, or the cast fails when the dialog is created.
 */
package root.com.voe.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import root.com.voe.R;
import root.com.voe.data.managers.SharedPreferencesManager;
import root.com.voe.ui.activitis.CallBackCoins;

/**
 * Shown when the app is opened from the reminder: gives the 50 coins that the notification
 * promises and has the screen redraw its balance.
 */
public class NotificationDialog extends DialogFragment {

    /**
     * The amount passed to putUserCoins once per fresh dialog creation.
     */
    private static final int BONUS_COINS = 50;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog restored after a configuration change has already given its coins.
        if (savedInstanceState == null) {
            SharedPreferencesManager.putUserCoins(BONUS_COINS);
            ((CallBackCoins) getActivity()).update();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notification_title)
                .setMessage(R.string.notification_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
