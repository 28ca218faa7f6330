/*
 * Cancels the given dialog when run, unless its activity is already finishing. Cancel, unlike
 * dismiss, also notifies the dialog's cancel listener if one is set.
 */
package app.calsaren.netmon;

import android.app.Dialog;

import com.calnozo.calsaren.net.connect.SearchBTActivity;

public class DialogDismissTask implements Runnable {
    public final SearchBTActivity activity;
    public final Dialog dialog;


    public DialogDismissTask(SearchBTActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (!this.activity.isFinishing()) {
            this.dialog.cancel();
        }
    }
}
