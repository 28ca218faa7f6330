package app.ui;

import android.content.DialogInterface;

import com.calnozo.calsaren.net.negfront.NegotActivity;

/**
 * Shuts down the activity when a dialog button is clicked
 */
public class RetryClickListener implements DialogInterface.OnClickListener {
    
    public final NegotActivity activity;
    
    public RetryClickListener(NegotActivity activity) {
        this.activity = activity; }
    /**
     * The value of which is ignored, so every dialog button shuts the activity down.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        activity.shutdown();
    }
}
