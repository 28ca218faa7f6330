/*
 * Dialog button handler that asks the activity for the RECORD_AUDIO runtime permission with
 * request code 331, whichever button was pressed.
 */
package app.calsaren.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;

import com.calnozo.calsaren.net.NetChoiceActivity;

public class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final NetChoiceActivity activity;

    public PermissionRequestListener(NetChoiceActivity activity) {
        this.activity = activity;
    }

    /**
     * requestPermissions exists from API 23 on. The result comes back to the activity's
     * onRequestPermissionsResult with code 331.
     */
    @TargetApi(23)
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.requestPermissions(new String[] {
            Manifest.permission.RECORD_AUDIO
        }, 331);
    }
}
