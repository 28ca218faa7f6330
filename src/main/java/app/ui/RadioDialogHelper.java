/*
 * Turns a button press in a two-choice radio dialog into a message for a handler. The listener
 * resets the requested orientation to unspecified, then sends message 23. Its arg1 is 1 for the
 * first list entry, 2 for the second, or -1 when the positive button was not pressed.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.RadioGroup;

import app.compat.ResourceCompat;

import com.calnozo.calsaren.netlight.R;

/**
 *  Reports the choice made in the list dialog to a handler
 */
public class RadioDialogHelper {
    
    public static final int[] listIds = {
        R.id.lstLeft, R.id.lstRight,
    };
    
    /**
     * Reads activity and handler at click time, so it sees the values the constructor assigned.
     */
    public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            int value = -1;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                RadioGroup lst = (RadioGroup)((Dialog)dialog).findViewById(R.id.list);
                int id = lst.getCheckedRadioButtonId();
                // The checked button's position in listIds, shifted by one: lstLeft gives 0 and
                // then 1. A negative result, as when no button is checked, is left unchanged.
                value = ResourceCompat.indexOfInt(listIds, id);
                if (value >= 0) value++;
            }
            Message.obtain(handler, 23, value, 0).sendToTarget();
        }
    };
    
    public Activity activity;
    public Handler handler;
    public LayoutInflater inflater;
    public Resources resources;
    
    public RadioDialogHelper(Activity activity, Resources resources, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.resources = resources;
        this.inflater = activity.getLayoutInflater();
    }
}
