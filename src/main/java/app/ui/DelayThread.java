/*
 * Waits two seconds on its own thread and then calls the activity's shutdown; interrupting it
 * during the wait skips the shutdown.
 */
package app.ui;

import com.calnozo.calsaren.net.negfront.NegotActivity;

/**
 * Wait a little, then shut down the activity
 */
public class DelayThread extends Thread {

    public final NegotActivity activity;
    
    public DelayThread(NegotActivity activity) { 
        this.activity = activity; }
    @Override public void run() {
        try { 
            Thread.sleep(2000); 
            activity.shutdown();
        }
        catch (InterruptedException e) { }
    }
}
