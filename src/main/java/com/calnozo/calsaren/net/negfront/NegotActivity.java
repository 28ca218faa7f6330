/*
 * Runs the negotiation screen that comes before a networked game. It reads the connection target
 * and the remote-player mask from the launching intent, then builds the title, the address details
 * and the player list. It accepts the launch only when its encrypted launch data decrypts to this
 * device's id. After that it starts and binds GameService. Message 1 hands the service
 * replyMessenger, so replies arrive in MessageHandler on the main thread, which updates the views,
 * shows join requests, and either opens the game or closes the screen. releaseResources tears down
 * the binding, the service and the helper threads, and it is the shared exit path.
 */
package com.calnozo.calsaren.net.negfront;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.DrawableUtils;
import app.compat.LocaleCompat;
import app.compat.ResourceCompat;
import bluetooth.BluetoothSupport;
import bluetooth.NetworkInterfaces;
import app.calsaren.core.ConnectionTarget;
import app.calsaren.core.ConnectionTarget.BluetoothTarget;
import app.calsaren.core.ConnectionTarget.IpTarget;
import app.calsaren.core.SettingsStore;
import app.calsaren.core.SettingsStore.AddressType;
import app.crypto.PasswordCipher;
import app.calsaren.ui.IntentActions;
import app.calsaren.netmon.NetworkMonitor;
import app.signal.SignalHelper;
import app.toast.CustomToast;
import app.ui.DelayThread;
import app.ui.ElapsedTimeThread;
import app.ui.ProgressThread;
import app.ui.RadioDialogHelper;
import app.ui.RetryClickListener;

import com.calnozo.calsaren.net.CalsaRenNet;
import com.calnozo.calsaren.net.gameserv.GameService;
import com.calnozo.calsaren.netlight.R;

import java.net.Inet6Address;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class NegotActivity extends Activity {
    /**
     * Footer text view ids indexed by player slot: index i holds player number i+1, which matches
     * the PlayerName1/PlayerName2 extras and the playerNo - 1 lookup in message 24.
     */
    public static final int[] playerListIds = new int[] {R.id.lstLeft, R.id.lstRight};

    public CalsaRenNet app;

    /**
     * Stays null until onServiceConnected runs, so sendToService only works once the binding has
     * completed.
     */
    public Messenger serviceMessenger;
    /**
     * Replaced on each accepted discoverable request and interrupted by releaseResources;
     * onConfigurationChanged reaches its handler to re-find the disc view.
     */
    public ProgressThread discoverableThread = null;
    /**
     * Set when startService fails and when message 113 arrives; releaseResources interrupts it.
     */
    public Thread shutdownThread = null;
    /**
     * Kept so releaseResources can stop the service; message 50 clears it after a successful game
     * launch, and then the teardown leaves the service running.
     */
    public Intent serviceIntent;
    public Messenger replyMessenger;
    public MessageHandler handler;
    public RadioDialogHelper joinDialog;

    public Resources resources;
    public NetworkMonitor networkMonitor;
    /**
     * Derived in onCreate: Bluetooth targets give BT or BTLE, and IP targets give IPv6 or IPv4
     * depending on the address class.
     */
    public AddressType ifType;
    public ConnectionTarget ifData;
    /**
     * Zero means this device is a client; nonzero means it listens as server and marks which slots
     * are remote, and the title, details and footer all switch on this.
     */
    public int remotePlayersMask;
    /**
     * hosting is set by message 113 and makes Back shut down without confirmation;
     * broadcastEnabled mirrors app.hasBkgrMusic and gates the music broadcasts in
     * onResume/onPause.
     */
    public boolean isPortrait, broadcastEnabled, hosting;

    /**
     * Started by message 20, then interrupted and joined by message 21.
     */
    public ElapsedTimeThread elapsedTimeThread = null;

    public final View.OnClickListener discoverClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            requestDiscoverable();
        }
    };

    /**
     * Requests Bluetooth discoverability for 120 seconds with request code 22, which
     * onActivityResult handles. Without the advertise permission it asks for that permission first
     * under code 1000, and onRequestPermissionsResult repeats the same discoverable request once
     * it is granted.
     */
    public void requestDiscoverable() {
        String adPerm = BluetoothSupport.ADVERTISE_PERMISSION;
        if (ResourceCompat.hasPermission(this, adPerm)) {
            Intent req = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            req.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
            startActivityForResult(req, 22);
        } else
            ResourceCompat.requestPermission(this, adPerm, 1000);
    }

    public final Runnable interfaceCheckTask = new Runnable() {
        @Override
        public void run() {
            // This runs from networkMonitor's monitoring. Losing the interface ends
            // negotiation.
            if (!ifData.isAvailable(getApplicationContext()))
                showInterfaceDown();
        }
    };

    public void showInterfaceDown() {
        // Picks the toast text by target kind, then ends the screen; onStart and
        // interfaceCheckTask both call this.
        int id = ifData instanceof BluetoothTarget ? R.string.msgBTDown : R.string.msgNetDown;
        CustomToast.createWithResId(this, id, Toast.LENGTH_LONG).show();
        shutdown();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            // Message 1 carries replyMessenger as replyTo, which gives the service a channel back
            // into MessageHandler.
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            sendToService(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service connection closes the screen.
            finish();
        }
    };

    /**
     * Returns false when the remote send throws RemoteException; message 23 uses that result to
     * shut down.
     */
    public boolean sendToService(Message msg) {
        boolean result = false;
        try {
            serviceMessenger.send(msg);
            result = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each resource is nulled after release, so repeated calls from handlers, shutdown and
     * onDestroy do nothing more. Exceptions from unbind and stop are swallowed; unbindService
     * throws, for example, when startService failed and no binding was made.
     */
    public void releaseResources() {
        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {}
            serviceConnection = null;
        }
        if (serviceIntent != null) {
            try {
                stopService(serviceIntent);
            } catch (Exception e) {}
            serviceIntent = null;
        }
        if (discoverableThread != null)
            discoverableThread.interrupt();
        if (elapsedTimeThread != null)
            elapsedTimeThread.interrupt();
        if (shutdownThread != null)
            shutdownThread.interrupt();
        discoverableThread = null;
        elapsedTimeThread = null;
        shutdownThread = null;
    }

    public void shutdown() {
        // Used on interface loss, on a failed send in message 23 and on Back while hosting; unlike
        // onDestroy it also calls finish.
        releaseResources();
        if (networkMonitor != null)
            networkMonitor.stopMonitoring();
        finish();
    }

    public final void setupTitle() {
        // Re-run after an orientation change because setContentView recreates the views; the title
        // background takes the app's stroke color.
        app.applyBackground(this, R.id.root);
        app.applyStrokeDrawable(this, R.id.content, R.drawable.cntnt_subfrm_bkgr);
        TextView label = (TextView)findViewById(R.id.title);
        GradientDrawable drawable = (GradientDrawable) ResourceCompat.getDrawableCompat(resources, R.drawable.page_ttl_bkgr);
        drawable.setColor(app.strokeColor);
        DrawableUtils.setBackground(label, drawable);
        // IPv4 has no case of its own and keeps this default.
        int subId = R.string.ifcIPv4;
        switch (ifType) {
            case BT:
                subId = R.string.ifcBTShort;
                break;
            case BTLE:
                subId = R.string.ifcBTLEShort;
                break;
            case IPv6:
                subId = R.string.ifcIPv6;
                break;
        }
        String subTitle = resources.getString(subId);
        // For example, a BTLE target with mask 0 gives ttlClient formatted with the ifcBTLEShort
        // text.
        subId = remotePlayersMask == 0 ? R.string.ttlClient : R.string.ttlServer;
        label.setText(resources.getString(subId, subTitle));
    }

    /**
     * Fills the local address and the contact area from ifData. Bluetooth targets have no port, so
     * a Bluetooth server shows only the centered listening label. It is called again by message 14
     * and on orientation change, so the contact area is cleared before it is refilled.
     */
    public final void setupDetails() {
        String addr, contact;
        int port;
        if (ifData instanceof BluetoothTarget) {
            BluetoothTarget btData = (BluetoothTarget) ifData;
            addr = btData.address;
            contact = btData.label;
            port = 0;
        } else {
            IpTarget ipData = (IpTarget) ifData;
            // IP addresses are shown without their scope suffix.
            addr = NetworkInterfaces.getHostAddressWithoutScope(ipData.address);
            contact = ipData.hostName;
            port = ipData.port;
        }
        ((TextView) findViewById(R.id.localAddr)).setText(addr);

        boolean serverRole = remotePlayersMask != 0;
        ViewGroup detailView = (ViewGroup)findViewById(R.id.contct);
        detailView.removeAllViews();
        detailView.removeAllViewsInLayout();
        // Inflating with a parent attaches the row to detailView and returns that parent, so the
        // lookups below search inside it. Servers and landscape use the line layout, and portrait
        // clients use the stripe layout.
        detailView = (ViewGroup)getLayoutInflater().inflate(serverRole || !isPortrait ?
                R.layout.negot_det_line : R.layout.negot_det_stripe, detailView);
        TextView label = (TextView) detailView.findViewById(R.id.label);
        TextView value = (TextView) detailView.findViewById(R.id.value);

        // Three cases: server, client with a known contact point, and client still searching with
        // contact null.
        if (serverRole) {
            if (port != 0) {
                label.setText(R.string.lblListeningAt);
                value.setText(String.valueOf(port));
            } else {
                label.setText(R.string.lblListening);
                label.setGravity(Gravity.CENTER);
                value.setVisibility(View.GONE);
            }
        } else if (contact != null) { // show connection point and port
            label.setText(R.string.lblContacting);
            StringBuilder sb = new StringBuilder();
            sb.append(contact);
            // For example, contact "host" with port 5000 shows "host" and "5000" on two lines,
            // while a Bluetooth contact shows only its label.
            if (port != 0)
                sb.append("\n").append(port);
            value.setText(sb);
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            value.setVisibility(View.VISIBLE);
        } else {
            label.setText(R.string.lblLookingServer);
            label.setGravity(Gravity.CENTER);
            value.setVisibility(View.GONE);
        }
    }

    public final void updatePlayerList(Intent data) {
        ViewGroup footer = (ViewGroup)findViewById(R.id.footer);
        // Server role only. A slot whose index appears in the bit indices of the mask is remote
        // and shows nameUndef until message 24 names it. Any other slot shows the local name from
        // the intent. For example, indices {1} leave lstLeft with PlayerName1 and lstRight with
        // nameUndef.
        if (remotePlayersMask != 0) {
            int[] bitIndices = SignalHelper.setBitIndices(remotePlayersMask);
            for (int i = 0; i < playerListIds.length; i++) {
                TextView listView = (TextView)footer.findViewById(playerListIds[i]);
                if (ResourceCompat.indexOfInt(bitIndices, i) >= 0)
                    listView.setText(R.string.nameUndef);
                else
                    listView.setText(data.getStringExtra("com.calnozo.calsaren.common.PlayerName" + String.valueOf(i + 1)));
            }
            View discView = footer.findViewById(R.id.disc);
            // The discoverability button is shown only for Bluetooth transports, where visibility
            // to remote devices matters.
            if (ifType == AddressType.BT || ifType == AddressType.BTLE) {
                discView.setVisibility(View.VISIBLE);
                discView.setOnClickListener(discoverClickListener);
            }
        } else
            footer.setVisibility(View.GONE);
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context in the app's chosen locale before any resource is loaded, so
        // every string follows it; this assumes the application context is CalsaRenNet.
        super.attachBaseContext(LocaleCompat.createLocalizedContext(base,
                ((CalsaRenNet)base.getApplicationContext()).locale));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleCompat.adjustScaledDensity(this);
        app = (CalsaRenNet)getApplication();
        resources = getResources();
        isPortrait = LocaleCompat.isResourcesPortrait(resources);
        app.settings = null;
        broadcastEnabled = app.hasBkgrMusic;

        // ifData and ifType must be set before setupTitle and setupDetails, which both read them.
        Intent intent = getIntent();
        remotePlayersMask = intent.getIntExtra("com.calnozo.calsaren.common.RemotePlayersMaskExtra", 0);
        ifData = (ConnectionTarget)intent.getSerializableExtra("com.calnozo.calsaren.net.IfData");
        ifType = ifData instanceof BluetoothTarget
                ? ((BluetoothTarget) ifData).isBluetooth()
                ? AddressType.BT
                : AddressType.BTLE
                : ((IpTarget) ifData).address instanceof Inet6Address ? AddressType.IPv6 : AddressType.IPv4;

        // create may return null; every use of networkMonitor checks for that.
        networkMonitor = NetworkMonitor.create(this);
        setContentView(R.layout.negot);
        setupTitle();
        setupDetails();
        updatePlayerList(intent);
        if (networkMonitor != null)
            networkMonitor.startMonitoring(interfaceCheckTask, ifData);

        // The handler must be built after setContentView because its constructor looks up the
        // message and time views. replyMessenger must exist before onStart binds the service,
        // since onServiceConnected sends it.
        handler = new MessageHandler(this);
        replyMessenger = new Messenger(handler);
        serviceMessenger = null;
        joinDialog = new RadioDialogHelper(this, resources, handler);
    }

    @TargetApi(18)
    @Override
    public void onStart() {
        // Runs on every start: it checks the launch data, checks the interface, and then starts
        // and binds the service.
        super.onStart();
        SignalHelper.sendToastBroadcast(this);

        byte[] authData = getIntent().getByteArrayExtra("com.calnozo.calsaren.net.Ldata");
        boolean authorized = false;
        // the launch data must decrypt to this device's id
        if (authData != null) try {
            PasswordCipher passwordCipher = new PasswordCipher(SettingsStore.KEY, null);
            byte[] original;
            try {
                Cipher cipher = passwordCipher.cipher;
                SecretKey key = passwordCipher.key;
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(PasswordCipher.iv));
                original = passwordCipher.cipher.doFinal(authData);
            } catch (GeneralSecurityException e) {
                // Rethrown so the outer catch turns any crypto failure into an unauthorized start.
                throw new RuntimeException("InvalidEnvironment", e);
            }
            // The decrypted bytes are decoded with the platform default charset before the
            // comparison.
            authorized = new String(original).equals(ResourceCompat.getAndroidId(this));
        } catch (Exception e) {
            authorized = false;
        }

        if (!authorized) {
            finish();
            return;
        }

        if (!ifData.isAvailable(this)) {
            showInterfaceDown();
            return;
        }

        serviceIntent = new Intent(this, GameService.class);
        serviceIntent.setAction("com.calnozo.calsaren.net.NEGOTIATION");
        // The service receives every launch extra, including the mask and target.
        serviceIntent.putExtras(getIntent());
        // startService returns null when the service cannot be found. Flag 0 binds without
        // auto-creating, so the bind relies on the service that was just started.
        if (startService(serviceIntent) != null)
            bindService(serviceIntent, serviceConnection, 0);
        else {
            ((TextView)findViewById(R.id.message)).setText(R.string.msgNoService);
            shutdownThread = new DelayThread(this);
            shutdownThread.start();
        }
    }

    /**
     * Runs on the main looper so it can touch views directly. It caches the message and time
     * views, and bindViews must run again after every setContentView.
     */
    public static class MessageHandler extends Handler {
        public NegotActivity activity;
        public TextView messageView, timeView;

        public MessageHandler(NegotActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
            bindViews();
        }

        public void bindViews() {
            messageView = (TextView)activity.findViewById(R.id.message);
            timeView = (TextView)activity.findViewById(R.id.time);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Forwards a request with code 10 to the service.
                case 2:
                    activity.sendToService(Message.obtain(null, 10));
                    return;
                case 113:
                    // Once hosting is set, Back shuts down at once instead of asking.
                    activity.hosting = true;
                    activity.shutdownThread = new DelayThread(activity);
                    activity.shutdownThread.start();
                    return;
                case 14:
                    try {
                        // Only Bluetooth targets take the new label and redraw the details;
                        // unwrapping failures are ignored.
                        String address = SignalHelper.getWrappedString(msg);
                        if (activity.ifData instanceof BluetoothTarget) {
                            ((BluetoothTarget) activity.ifData).label = address;
                            activity.setupDetails();
                        }
                    } catch (Exception e) {}
                    return;
                case 15:
                    activity.requestDiscoverable();
                    return;
                case 50: {
                    Bundle b = msg.getData();
                    int nameId = msg.arg1;
                    Intent intent = new Intent();
                    // Starts the game activity of another package with the bundle the service
                    // supplied, after a toast whose text id comes in arg1.
                    intent.setClassName("com.calnozo.calsaren", "com.calnozo.calsaren.game.GameActivity");
                    intent.putExtras(b);
                    SignalHelper.sendToast(activity, nameId, Toast.LENGTH_LONG);
                    try {
                        activity.startActivity(intent);
                        // Cleared only when the launch succeeds, so releaseResources leaves the
                        // service running for the game; if the activity is missing, the service is
                        // stopped along with this screen.
                        activity.serviceIntent = null;
                    } catch (ActivityNotFoundException e) {}
                    CalsaRenNet app = (CalsaRenNet)activity.getApplication();
                    // The app's cached background and locale are dropped before the screen closes.
                    app.backgroundDrawable = null;
                    app.locale = null;
                    activity.releaseResources();
                    activity.finish();
                    return;
                }
                case 51:
                    // Closes the screen without launching a game, and stops the service through
                    // releaseResources.
                    activity.releaseResources();
                    activity.finish();
                    return;
                case 10:
                    try {
                        // Codes 10 and 11 carry text in obj; a wrong type is ignored.
                        messageView.setText((CharSequence) msg.obj);
                    } catch (Exception e) {}
                    return;
                case 11:
                    try {
                        timeView.setText((CharSequence) msg.obj);
                    } catch (Exception e) {}
                    return;
                case 12:
                    try {
                        // Code 12 carries a wrapped string instead of obj.
                        messageView.setText(SignalHelper.getWrappedString(msg));
                    } catch (Exception e) {}
                    return;
                case 20:
                    (activity.elapsedTimeThread = new ElapsedTimeThread(this)).start();
                    return;
                case 21:
                    if (activity.elapsedTimeThread != null) {
                        activity.elapsedTimeThread.interrupt();
                        try {
                            // Waits for the timer thread to end before clearing the field, so no
                            // stale thread keeps posting.
                            activity.elapsedTimeThread.join();
                        } catch (InterruptedException e) {}
                        activity.elapsedTimeThread = null;
                    }
                    return;
                case 22: {
                    // Join request: arg1 is a mask of the offered slots. The title greets the
                    // remote host, or nameRandom when the host is unknown. The first offered slot
                    // is preselected, and the choice list is visible only when more than one slot
                    // is offered, for example two set bits. Both buttons go to the helper's
                    // clickListener, and the dialog cannot be cancelled.
                    Bundle data = msg.getData();
                    String playerName = data.getString("com.calnozo.calsaren.common.PlayerName");
                    String remoteHost = data.getString("com.calnozo.calsaren.net.RemoteHost");
                    RadioDialogHelper dialog = activity.joinDialog;
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialog.activity);
                    int[] players = SignalHelper.setBitIndices(msg.arg1);
                    boolean multiple = players.length > 1;
                    Resources res = dialog.resources;
                    builder.setTitle(res.getString(R.string.ttlHello,
                            remoteHost == null ? res.getString(R.string.nameRandom) : remoteHost));
                    ViewGroup dialogView = (ViewGroup) dialog.inflater.inflate(R.layout.join_dlg, null);
                    StringBuilder text = new StringBuilder()
                            .append(dialog.resources.getString(R.string.prptPresent, playerName)).append(' ')
                            .append(dialog.resources.getText(multiple ? R.string.prptPermMulti : R.string.prptPermSingle));
                    ((TextView) dialogView.findViewById(R.id.message)).setText(text);
                    RadioGroup list = (RadioGroup) dialogView.findViewById(R.id.list);
                    list.check(RadioDialogHelper.listIds[players[0]]);
                    ((View) list.getParent()).setVisibility(multiple ? View.VISIBLE : View.GONE);
                    builder.setView(dialogView);
                    builder.setPositiveButton(dialog.resources.getString(R.string.dlgAllow), dialog.clickListener);
                    builder.setNegativeButton(dialog.resources.getString(R.string.dlgDeny), dialog.clickListener);
                    builder.setCancelable(false);
                    Activity owner = dialog.activity;
                    // If the reflective lookup fails, the screen is still locked to its current
                    // plain orientation while the dialog is shown.
                    int orientation = LocaleCompat.isPortrait(dialog.resources.getConfiguration())
                            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    // sensor orientations are looked up by name, plain ones are the fallback
                    try {
                        String fieldName = orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                ? "SCREEN_ORIENTATION_SENSOR_PORTRAIT"
                                : "SCREEN_ORIENTATION_SENSOR_LANDSCAPE";
                        orientation = ActivityInfo.class.getField(fieldName).getInt(null);
                    } catch (Exception e) {}
                    // The orientation stays locked while the dialog is up, so a rotation cannot
                    // rebuild the screen under it.
                    owner.setRequestedOrientation(orientation);
                    Window window = builder.show().getWindow();
                    // Width is a fixed dimension and the height wraps the content. The window exists
                    // only after show(), so the layout is set afterwards.
                    window.setLayout(dialog.resources.getDimensionPixelSize(R.dimen.dlgW),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    return;
                }
                case 23: {
                    // Passes the user's answer from arg1 to the service; if the send fails,
                    // negotiation ends.
                    Message msgOut = Message.obtain(null, 23, msg.arg1, 0);
                    if (!activity.sendToService(msgOut))
                        activity.shutdown();
                    return;
                }
                case 24: {
                    int playerNo = msg.arg1;
                    // playerNo is 1-based: player 2 goes to index 1, lstRight. It is applied only
                    // in server role, where the footer is visible.
                    String playerName = SignalHelper.getWrappedString(msg);
                    if (activity.remotePlayersMask != 0) {
                        ViewGroup footer = (ViewGroup) activity.findViewById(R.id.footer);
                        int index = playerNo - 1;
                        ((TextView) footer.findViewById(playerListIds[index])).setText(playerName);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is rebuilt only when the orientation actually flips. setContentView recreates
        // the views with layout defaults, so the message text and the footer names are saved first
        // and restored afterwards.
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        SparseArray<CharSequence> lastScreenState = null;
        if (isPortrait != this.isPortrait) {
            lastScreenState = new SparseArray<>();
            lastScreenState.put(R.id.message, handler.messageView.getText());
            if (remotePlayersMask != 0) {
                ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
                for (final int viewId : playerListIds)
                    lastScreenState.put(viewId, ((TextView)footer.findViewById(viewId)).getText());
            }
        }
        super.onConfigurationChanged(newConfig);
        LocaleCompat.adjustScaledDensity(this);
        // Resources are reloaded with the app locale on every change, before setupTitle and
        // setupDetails use them.
        resources = LocaleCompat.getLocalizedResources(this, app.locale);
        if (isPortrait != this.isPortrait) {
            this.isPortrait = isPortrait;
            setContentView(R.layout.negot);
            app.applyBackground(this, R.id.root);
            setupTitle();
            setupDetails();
            updatePlayerList(getIntent());
            // The handler's cached views must point at the new layout before message 10 is sent to
            // refill the message view.
            handler.bindViews();
            Message msg = Message.obtain(handler, 10, lastScreenState.get(R.id.message));
            msg.sendToTarget();
            if (discoverableThread != null)
                discoverableThread.handler.findDiscView();
            if (remotePlayersMask != 0) {
                ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
                for (final int viewId : playerListIds)
                    ((TextView)footer.findViewById(viewId)).setText(lastScreenState.get(viewId));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 22, from the discoverable request, is handled here.
        switch (requestCode) {
            case 22:
                // The discoverable request returns the granted duration in seconds as its result
                // code, and 0 when the user refuses. Only an accepted request starts the countdown
                // thread.
                if (resultCode != 0) {
                    if (discoverableThread != null)
                        discoverableThread.interrupt();
                    // The granted duration in resultCode is handed to the new countdown thread;
                    // any older one is interrupted first.
                    discoverableThread = new ProgressThread(this, resultCode);
                    discoverableThread.start();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While hosting, Back ends at once. Otherwise a confirmation shows text for the client or
        // server role, and only Yes, through RetryClickListener, acts. It returns true, so the
        // default Back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hosting)
                shutdown();
            else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(null);
                int msgId = remotePlayersMask == 0 ? R.string.prptTermConnect : R.string.prptTermListen;
                dlg.setMessage(msgId);
                dlg.setPositiveButton(R.string.yes, new RetryClickListener(this));
                dlg.setNegativeButton(R.string.no, null);
                dlg.show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Same teardown as shutdown but without finish; fields already nulled by an earlier
        // release are skipped.
        releaseResources();
        if (networkMonitor != null)
            networkMonitor.stopMonitoring();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Music on and off broadcasts are paired across onResume and onPause.
        if (broadcastEnabled)
            sendBroadcast(IntentActions.musicOnIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (broadcastEnabled)
            sendBroadcast(IntentActions.musicOffIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        switch (requestCode) {
            case 1000: {
                int index = ResourceCompat.indexOf(perms, BluetoothSupport.ADVERTISE_PERMISSION);
                if (index >= 0 && results[index] == PackageManager.PERMISSION_GRANTED) {
                    // Repeats the 120-second discoverable request from requestDiscoverable now
                    // that advertising is allowed.
                    Intent req = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    req.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                    startActivityForResult(req, 22);
                }
                break;
            }
        }
    }
}
