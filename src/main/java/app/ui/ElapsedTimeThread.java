/*
 * Sends the time elapsed since the thread started, formatted as text, to a handler as message 11
 * until the thread is interrupted.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.signal.SignalHelper;

/**
 * Posts the formatted elapsed time to the handler.
 */
public class ElapsedTimeThread extends Thread {
    
    public Handler handler;
    
    public ElapsedTimeThread(Handler handler) { this.handler = handler; }
    @Override public void run() {
        try {
            long base = SystemClock.elapsedRealtime();
            while (true) {
                int millis = (int)(SystemClock.elapsedRealtime() - base);
                String value = SignalHelper.formatDuration(millis);
                Message.obtain(handler, 11, value).sendToTarget();
                // A period under one second means every one-second span receives at least one
                // update.
                Thread.sleep(900);
            }
        }
        catch (InterruptedException ignore) { }
    }
}
