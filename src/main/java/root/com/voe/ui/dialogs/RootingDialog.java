/*
 * onCreateDialog builds a horizontal ProgressDialog with a maximum of 100 and posts mStep, which
 * adds 10 every 500 ms and reposts itself until the bar is full, then calls finished on the
 * callback once. onDestroy removes a pending step, so nothing runs after the fragment is gone.
 */
package root.com.voe.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import root.com.voe.R;
import root.com.voe.ui.activitis.CallBackRooting;

/**
 * Shows the rooting run's progress and tells its CallBackRooting when the run has finished.
 */
public class RootingDialog extends DialogFragment {

    /**
     * Ten steps of 10 reach the maximum of 100, so the run takes about 5 seconds.
     */
    private static final int STEP_PERCENT = 10;
    private static final long STEP_MILLIS = 500;

    /**
     * Created with the fragment on the thread that builds it, whose looper then runs every step.
     */
    private final Handler mHandler = new Handler();
    private CallBackRooting mCallBackRooting;
    private ProgressDialog mDialog;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            mDialog.incrementProgressBy(STEP_PERCENT);
            // Reposting stops at 100, so the callback is reached only on that last step.
            if (mDialog.getProgress() < mDialog.getMax()) {
                mHandler.postDelayed(this, STEP_MILLIS);
            } else if (mCallBackRooting != null) {
                mCallBackRooting.finished();
            }
        }
    };

    public void setCallBackRooting(CallBackRooting callBackRooting) {
        mCallBackRooting = callBackRooting;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, so back presses and outside taps can't dismiss the dialog mid-run.
        setCancelable(false);
        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle(R.string.rooting_title);
        mDialog.setMessage(getString(R.string.rooting_message));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        // A recreated dialog starts again from 0, because each onCreateDialog makes a new
        // ProgressDialog.
        mHandler.postDelayed(mStep, STEP_MILLIS);
        return mDialog;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mStep);
        super.onDestroy();
    }
}
