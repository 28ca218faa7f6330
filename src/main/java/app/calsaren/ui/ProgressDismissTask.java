/*
 * When run, refreshes the activity's license text, hides its progress bar, sets listSize to -1 and
 * then calls refreshInterfaces, in that order.
 */
package app.calsaren.ui;

import android.view.View;

import com.calnozo.calsaren.net.NetChoiceActivity;
import com.calnozo.calsaren.netlight.R;

public class ProgressDismissTask implements Runnable {
    public final NetChoiceActivity activity;

    public ProgressDismissTask(NetChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.updateLicenseText();
        // Changes a view, so the task must run on the main thread.
        this.activity.findViewById(R.id.progrBar).setVisibility(View.GONE);
        this.activity.listSize = -1;
        this.activity.refreshInterfaces();

    }
}
