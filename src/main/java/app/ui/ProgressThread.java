/*
 * Shows a countdown pie over the disc button while the device stays discoverable. The thread
 * computes progress and sends messages to a ProgressHandler bound to the main looper, so all view
 * and bitmap work happens on the UI thread. Message 1 shows a toast and builds the bitmaps, 2
 * redraws the pie for a given angle, and 4 restores the button. Both the end of run and interrupt
 * send 4.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import app.compat.ResourceCompat;
import app.toast.CustomToast;

import com.calnozo.calsaren.net.negfront.NegotActivity;
import com.calnozo.calsaren.netlight.R;

import java.io.InputStream;

/**
 * Animates the discoverable countdown on the disc button.
 */
@TargetApi(5)
public class ProgressThread extends Thread {
    
    public static class ProgressHandler extends Handler {
        public ImageView discView;
        public RectF arcBounds;
        public Bitmap progressBitmap;
        public Bitmap discBitmap;
        public Paint arcPaint;
        public NegotActivity activity;
        public ProgressHandler(NegotActivity activity) { 
            super(Looper.getMainLooper());
            this.activity = activity;
            findDiscView(); }
        /**
         * Can be called again after the layout is rebuilt; it looks the button up afresh and
         * reattaches a countdown bitmap still in progress.
         */
        public void findDiscView() {
            ViewGroup footerView = (ViewGroup)activity.findViewById(R.id.footer);
            discView = (ImageView)footerView.findViewById(R.id.disc);
            if (progressBitmap != null) discView.setImageBitmap(progressBitmap); }
        public final void initBitmaps() {
            Resources res = activity.getResources();
            discView.setEnabled(false);
            // The bitmaps are square at the view's smaller side, which needs the view laid out: a
            // zero size makes createBitmap throw, and handleMessage catches and prints that.
            int viewSize = Math.min(discView.getWidth(), discView.getHeight());
            progressBitmap = Bitmap.createBitmap(viewSize, viewSize, Bitmap.Config.ARGB_4444);
            discView.setImageBitmap(progressBitmap);
            InputStream stream = res.openRawResource(R.drawable.btn_disc_rlsd);
            DisplayMetrics metrics = res.getDisplayMetrics();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Members missing on old API levels are reached by reflection
            try { BitmapFactory.Options.class.getField("inScaled").setBoolean(options, false); }
            catch (Exception e) { }
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            Bitmap sourceBitmap = null;
            try {
                sourceBitmap = BitmapFactory.decodeStream(stream, null, options);
                int density = DisplayMetrics.class.getField("densityDpi").getInt(metrics);
                Bitmap.class.getMethod("setDensity", int.class).invoke(sourceBitmap, density);
            }
            catch (Exception e) { }
            if (stream != null) {
                try { stream.close(); } catch (Exception e) { }
            }
            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, viewSize, viewSize, true);
            // createScaledBitmap can return its input when no scaling is needed, so the source is
            // recycled only when a new bitmap was made.
            if (bitmap != sourceBitmap) sourceBitmap.recycle();
            discBitmap = bitmap;
            // Bounds one pixel wider than the bitmap on each side so the pie reaches the disc's
            // edge.
            arcBounds = new RectF(-1, -1, viewSize + 1, viewSize + 1);
            arcPaint = new Paint();
            arcPaint.setColor(ResourceCompat.getColorCompat(res, R.color.discovFgr));
        }
        @Override public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1 : {
                        int seconds = msg.arg1;
                        Toast toast = CustomToast.createWithText(
                            activity, 
                            activity.getResources().getString(R.string.msgDiscov, seconds), 
                            Toast.LENGTH_SHORT);
                        toast.show();
                        initBitmaps();
                        break;
                    }
                    case 2 : {
                        int degrees = msg.arg1;
                        if (progressBitmap != null) {
                            Canvas canvas = new Canvas(progressBitmap);
                            canvas.drawBitmap(discBitmap, 0, 0, null);
                            // Canvas angles run clockwise from three o'clock, so 270 is twelve
                            // o'clock and the pie covers the part not yet elapsed. At 90 degrees
                            // it starts at 360 and sweeps 270, leaving the first quarter
                            // uncovered.
                            canvas.drawArc(arcBounds, 270 + degrees, 360 - degrees, true, arcPaint);
                            discView.postInvalidate();
                        }
                        break;
                    }
                    case 4 : {
                        discView.setImageResource(R.drawable.btn_disc);
                        discView.setEnabled(true);
                        // The null check lets a second message 4, from interrupt and then from the
                        // end of run, pass without recycling twice.
                        if (progressBitmap != null) { progressBitmap.recycle(); progressBitmap = null; }
                        arcPaint = null;
                        break;
                    }
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    public ProgressHandler handler;
    public int seconds;
    public ProgressThread(NegotActivity activity, int seconds) {
        this.seconds = seconds;
        handler = new ProgressHandler(activity);
    }
    @Override public void interrupt() {
        // Message 4 is sent here as well, so the button is restored even when run never started.
        Message.obtain(handler, 4).sendToTarget();
        super.interrupt();
    }
    @Override public void run() {
        Message.obtain(handler, 1, seconds, 0).sendToTarget();
        // With seconds at zero the loop exits before any division, so only messages 1 and 4 are
        // sent.
        int millis = seconds * 1000;
        long baseTime = SystemClock.elapsedRealtime();
        try {
            while (true) {
                int elapsed = (int)(SystemClock.elapsedRealtime() - baseTime);
                if (elapsed >= millis) break;
                // The angle grows linearly: with seconds = 120, after 30000 ms it is 360 * 30000 /
                // 120000 = 90.
                Message.obtain(handler, 2, 360 * elapsed / millis, 0).sendToTarget();
                // Sleeps at most 1.8 s between frames and no longer than the time left, so the
                // last wait ends at the deadline.
                Thread.sleep(Math.min(millis - elapsed, 1800));
            }
        }
        catch (InterruptedException e) { }
        // Reached on both normal expiry and interruption, so the button is restored either way.
        Message.obtain(handler, 4).sendToTarget();
    }
}
