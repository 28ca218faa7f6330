/*
 * Dialog cancel listener that calls the activity's cancelSearch whenever the dialog it is attached
 * to is cancelled.
 */
package app.calsaren.netmon;

import android.content.DialogInterface;

import com.calnozo.calsaren.net.connect.SearchBTActivity;

public class SearchCancelListener implements DialogInterface.OnCancelListener {
    public final SearchBTActivity activity;

    public SearchCancelListener(SearchBTActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.cancelSearch();
    }
}
