/*
 * Holds two shared, prebuilt Intent instances, each with one fixed custom action string; changes
 * made to either are seen by every user.
 */
package app.calsaren.ui;

import android.content.Intent;

public class IntentActions {

    public static final Intent musicOnIntent  =
        new Intent("com.calnozo.calsaren.action.MISICON");
    public static final Intent musicOffIntent =
        new Intent("com.calnozo.calsaren.action.MISICOFF");

    static {
        new Intent("com.calnozo.calsaren.action.STRT_TOAST");
    }

}
