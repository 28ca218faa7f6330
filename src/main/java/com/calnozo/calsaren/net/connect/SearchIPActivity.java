/*
 * Scans sixteen addresses next to the device's own IP address for hosts that answer, and returns
 * the one the user picks. A ScanThread started in onStart probes each address off the main thread
 * and posts its progress as messages to ResultHandler. ResultHandler runs on the main looper and
 * makes every view change: clearing the list, adding a row for each answering host and ending the
 * search. When the scan ends, an empty list closes the screen three seconds later, and a single
 * host is picked without a click. onHostClick sends the chosen address back as the result. Back,
 * onStop and the no-host close each cancel the thread, so its late answers are dropped.
 */
package com.calnozo.calsaren.net.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.calsaren.net.CalsaRenNet;
import com.calnozo.calsaren.netlight.R;

import app.compat.DrawableUtils;
import app.compat.LocaleCompat;
import app.compat.ResourceCompat;
import app.calsaren.ui.IntentActions;
import app.calsaren.core.ConnectionTarget.IpTarget;
import app.calsaren.core.SettingsStore.AddressType;
import app.signal.SignalHelper;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;

public class SearchIPActivity extends Activity {

    /**
     * Handles the scan messages on the main looper, because the views it caches may only be
     * changed from the UI thread.
     */
    public static class ResultHandler extends Handler {

        public TextView progressMsg;
        public View progressBar;
        public ViewGroup list;
        public LayoutInflater inflater;

        public SearchIPActivity activity;

        public ResultHandler(SearchIPActivity activity) {

            super(Looper.getMainLooper());
            this.activity = activity;
            list = (ViewGroup) activity.findViewById(R.id.list);
            inflater = activity.getLayoutInflater();
            ViewGroup footer = (ViewGroup) activity.findViewById(R.id.footer);
            progressBar = footer.findViewById(R.id.progrBar);
            progressMsg = (TextView) footer.findViewById(R.id.progrMsg);
        }

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {

                case MSG_START_SEARCH: {
                    progressBar.setVisibility(View.VISIBLE);
                    progressMsg.setText(R.string.msgSearching);
                    // Rows from an earlier scan are removed, because onStart starts a new scan
                    // each time the screen becomes visible again.
                    list.removeAllViews();
                }
                break;

                case MSG_HOST_RESOLVED : {
                    TextView item = (TextView) inflater.inflate(R.layout.srch_item, list, false);
                    InetAddress host = (InetAddress) msg.obj;
                    item.setText(host.getHostAddress());
                    item.setOnClickListener(activity.hostClickListener);
                    // The count is taken before the row is added, so the hint to click an item is
                    // set only for the first host found.
                    int count = list.getChildCount();
                    list.addView(item);
                    if (count == 0) {
                        progressMsg.setText(R.string.msgClickItem);
                    }
                }
                break;

                case MSG_SEARCH_COMPLETE : {
                    progressBar.setVisibility(View.GONE);
                    progressMsg.setText(R.string.msgSearchComplete);
                    // 0: the scan ran to its end or was stopped with the cancel button
                    int result = msg.arg1;
                    // A value of 1 comes from cancel(true) on back, onStop or the no-host close;
                    // the screen is leaving then, so no toast, auto-pick or delayed close follows.
                    if (result == 0) {
                        SignalHelper.sendToastBroadcast(activity);
                        if (!activity.isFinishing()) {
                            int count = list.getChildCount();
                            // With no hosts the screen closes itself three seconds later through
                            // MSG_ACK_NO_HOST, with exactly one host that host is chosen as if it
                            // were clicked, and with two or more the user must pick.
                            if (count <= 0) {
                                Message m = Message.obtain(activity.resultHandler, MSG_ACK_NO_HOST);
                                activity.resultHandler.sendMessageDelayed(m, 3000L);
                            } else if (count <= 1) {
                                activity.onHostClick(list.getChildAt(0));
                            }
                        }
                    }
                }
                break;

                case MSG_ACK_NO_HOST : {
                    // The thread has usually ended by now, and then cancel returns at once without
                    // posting anything.
                    if (activity.scanThread != null) {
                        activity.scanThread.cancel(true);
                    }
                    activity.setResult(RESULT_CANCELED);
                    activity.finish();
                }
                break;
            }
        }
    }

    /**
     * It is an inner class so it can reach resultHandler and ifData of the activity; onStart makes
     * a new instance each time because a Thread cannot be started twice.
     */
    public class ScanThread extends Thread {

        /**
         * It is volatile because cancel sets it on the UI thread while probeAddress reads it on
         * the scan thread.
         */
        public volatile boolean cancelled = false;

        public void cancel(boolean mayInterruptIfRunning) {

            // Only the first cancel of a running scan posts a completion, so the handler never
            // sees a second MSG_SEARCH_COMPLETE from repeated cancels.
            if (!isAlive() || cancelled)
                return;

            cancelled = true;

            // arg1 carries mayInterruptIfRunning as 1 or 0, which is how ResultHandler tells a
            // leaving screen from the cancel button.
            Message msg = Message.obtain(resultHandler, MSG_SEARCH_COMPLETE, mayInterruptIfRunning ? 1 : 0, 0);
            msg.sendToTarget();

            // The interrupt makes the next sleep in probeAddress throw InterruptedException, which
            // ends run without its own completion message.
            interrupt();
        }

        public final void probeAddress(byte[] addr) throws InterruptedException {

            try {

                // getByAddress does no network lookup here; it throws UnknownHostException, an
                // IOException, only when the array is neither 4 nor 16 bytes long.
                InetAddress host = InetAddress.getByAddress(addr);
                sleep(10);
                // Each silent address can take up to 1000 ms, so 16 silent neighbours take roughly
                // 16 seconds.
                // A host answering after a cancel belongs to no scan on the screen.
                if (host.isReachable(1000) && !cancelled) {
                    Message msg = Message.obtain(resultHandler, MSG_HOST_RESOLVED, host);
                    msg.sendToTarget();
                }

            } catch (IOException e) {

                // Sleeping here as well keeps a failing address a point where an interrupt stops
                // the loop.
                sleep(10);
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            // Only the last byte is changed, so for IPv6 the scan also stays among addresses that
            // share the first 15 bytes.
            byte[] ipAddr = ifData.address.getAddress();
            int lastByteIndex = ipAddr.length - 1, upper;
            // Masking with 0xFF turns the signed byte into 0 to 255; lower and upper both start at
            // the own address, which is never probed itself.
            int lower = upper = ipAddr[lastByteIndex] & 0xFF;
            int range = 16;

            Message msg = Message.obtain(resultHandler, MSG_START_SEARCH);
            msg.sendToTarget();

            try {
                // probe 16 neighbours of the own address, alternating below and above it
                do {
                    // A side stops at 0 or 255 and the other goes on until 16 addresses are done;
                    // for own byte 5 that is 4 down to 0, then 6 up to 16. range starts even and
                    // falls by two while both sides run, so it ends at exactly zero.
                    if (lower > 0) {
                        range--;
                        ipAddr[lastByteIndex] = (byte) --lower;
                        probeAddress(ipAddr);
                    }
                    if (upper < 0xFF) {
                        range--;
                        ipAddr[lastByteIndex] = (byte) ++upper;
                        probeAddress(ipAddr);
                    }
                } while (range > 0);

                // This is reached only when the loop finishes; an interrupted run ends in the
                // catch below, as cancel has already posted the completion.
                msg = Message.obtain(resultHandler, MSG_SEARCH_COMPLETE, 0, 0);
                msg.sendToTarget();

            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    private static final int MSG_START_SEARCH = 1;
    private static final int MSG_HOST_RESOLVED = 2;
    private static final int MSG_SEARCH_COMPLETE = 10;
    private static final int MSG_ACK_NO_HOST = 12;

    /**
     * It is used only to choose the IPv4 or IPv6 wording of the title.
     */
    public AddressType addressFamily;
    public IpTarget ifData;
    /**
     * It copies the app's background-music flag; when it is set, onPause and onResume broadcast
     * intents to stop and resume the music.
     */
    public boolean notifyBroadcasts;
    public ScanThread scanThread;
    public Resources resources;
    
    public ResultHandler resultHandler;
    public View.OnClickListener hostClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onHostClick(v);
		}
	};
    
	public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (scanThread != null) {
                // The button is hidden because cancel(false) ends this scan for good; the handler
                // then treats the hosts found so far like a finished scan.
                v.setVisibility(View.GONE);
                scanThread.cancel(false);
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        CalsaRenNet app = (CalsaRenNet) getApplication();
        // Resources are reloaded with the app's locale rather than the system one, so later string
        // lookups follow the app setting.
        this.resources = LocaleCompat.getLocalizedResources(this, app.locale);
        app.applyBackground(this, R.id.root);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LocaleCompat.adjustScaledDensity(this);

        CalsaRenNet app = (CalsaRenNet) getApplication();
        this.resources = getResources();
        this.notifyBroadcasts = app.hasBkgrMusic;

        Intent intent =  getIntent();
        // The extra must hold an IpTarget with an address, because the address type and bytes
        // drive both the title and the scan.
        ifData = (IpTarget) intent.getSerializableExtra("com.calnozo.calsaren.net.IfData");
        addressFamily = ifData.address instanceof Inet6Address ? AddressType.IPv6 : AddressType.IPv4;

        setContentView(R.layout.search);
        app.applyBackground(this, R.id.root);
        app.applyStrokeDrawable(this, R.id.content, R.drawable.cntnt_frm_bkgr);

        TextView title = (TextView) findViewById(R.id.title);
        GradientDrawable bckgrnd = (GradientDrawable) ResourceCompat.getDrawableCompat(resources, R.drawable.page_ttl_bkgr);
        bckgrnd.setColor(app.strokeColor);
        DrawableUtils.setBackground(title, bckgrnd);

        String family = resources.getString(addressFamily == AddressType.IPv4 ? R.string.ifcIPv4 : R.string.ifcIPv6);
        String fmt = resources.getString(R.string.ttlSearch, family);
        title.setText(fmt);
        
        // It is built after setContentView because the handler's constructor looks up the list and
        // footer views by id.
        resultHandler = new ResultHandler(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (scanThread != null) {
                    // cancel(true) posts the completion with arg1 1, so the handler skips the
                    // toast and the auto-pick while the screen closes.
                    scanThread.cancel(true);
                }
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // Stopping the scan here keeps it from running on alongside the new thread that onStart
        // creates when the screen returns.
        if (scanThread != null) {
            scanThread.cancel(true);
        }
        // A pending close for the ended scan must not end the fresh one.
        resultHandler.removeMessages(MSG_ACK_NO_HOST);
    }

    public void onHostClick(View v) {

        // The row's parent list acts as a guard: the first selection disables it, so a second
        // click or the single-host auto-pick cannot set the result again.
        View container = (View) v.getParent();
        if (!container.isEnabled())
            return;
        container.setEnabled(false);
        String host = ((TextView)v).getText().toString();
        // The caller receives the address text exactly as it is shown in the row.
        setResult(RESULT_OK, new Intent().putExtra("com.calnozo.calsaren.net.RemoteHost", host));
        finish();
    }

    @Override
    public void attachBaseContext(Context context) {

        Context localizedContext;
        CalsaRenNet app = (CalsaRenNet)context.getApplicationContext();
        // Wrapping the base context applies the app's locale before onCreate loads any resources.
        localizedContext = LocaleCompat.createLocalizedContext(context, app.locale);
        super.attachBaseContext(localizedContext);
    }

    @Override
    public void onPause() {

        super.onPause();
        if (notifyBroadcasts) {
            sendBroadcast(IntentActions.musicOffIntent);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (notifyBroadcasts) {
            sendBroadcast(IntentActions.musicOnIntent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        findViewById(R.id.cancel).setOnClickListener(cancelClickListener);
        scanThread = new ScanThread();
        // Each start clears the list and scans again from the nearest neighbours.
        scanThread.start();
    }
}
