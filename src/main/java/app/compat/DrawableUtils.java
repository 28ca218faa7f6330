package app.compat;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawableUtils {
    /**
     * Shared scratch buffer for HSV conversions; each use overwrites it, so it is used on the UI
     * thread only.
     */
    public static final float[] hsvBuffer = new float[3];

    /**
     * Uses setBackground from API 16, setBackgroundDrawable below it.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (LocaleCompat.SDK_INT >= 16)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }
}
