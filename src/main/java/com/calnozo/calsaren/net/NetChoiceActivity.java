/*
 * Shows a screen where the player picks a network target (one IPv4 address, one IPv6 address or
 * Bluetooth) and enters a name, then starts the IP connection, Bluetooth connection or negotiation
 * activity. onCreate decrypts and unzips a settings file into a SettingsStore and reads the
 * locale, background and player options from the launching intent. onStart starts the network
 * monitor and encrypts the device identifier into licenseData. refreshTask calls
 * refreshInterfaces, which builds the target list and keeps the selection across rebuilds by
 * matching describe() strings. Apply saves the choice, forwards the intent extras with the name,
 * target and licenseData, and finishes.
 */
package com.calnozo.calsaren.net;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bluetooth.BluetoothSupport;
import bluetooth.BluetoothSupportFactory;
import bluetooth.NetworkInterfaces;

import app.compat.LocaleCompat;
import app.compat.ResourceCompat;

import app.calsaren.core.ConnectionTarget;
import app.calsaren.core.LspConverter;
import app.calsaren.core.SettingsStore;

import app.crypto.PasswordCipher;

import app.calsaren.netmon.NetworkMonitor;

import app.signal.SignalHelper;

import app.toast.CustomToast;

import app.calsaren.ui.IntentActions;
import app.calsaren.ui.PermissionRequestListener;
import app.calsaren.ui.ProgressDismissTask;

import com.calnozo.calsaren.net.connect.ConnectBTActivity;
import com.calnozo.calsaren.net.connect.ConnectIPActivity;
import com.calnozo.calsaren.net.negfront.NegotActivity;
import com.calnozo.calsaren.netlight.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Applet for setting up the various options needed for a player to join a game.
 */
public class NetChoiceActivity extends Activity {
	public static final int defaultFlag = 0;

    /**
     * The stored settings.
     */
	public SettingsStore settings;
	
	/**
	 * The selected locale.
	 */
	public Locale locale;
	
	/**
	 * Tells whether the license type given in the intent is 2, which shows the progress message.
	 */
	public boolean lcsMode;
	
	/**
	 * Tells whether the device is in portrait mode.
	 */
	public boolean portrait;
	
	/**
	 * Tells if the keyboard is available.
	 */
	public boolean keyboardAvailable;
	
    /**
     * The player name.
     */
    public String playerName;
    
    /**
     * The description of the network interface selected on last invocation.
     */
    public String selectedIface;
    
	/**
	 * Tells if other players are expected to be connected.
	 */
	public boolean remotePlayers;

    /**
     * Tells if there is some background music to run.
     */
	public boolean hasBkgrMusic;
	
    // Resource ID of a status message shown instead of the interface list; zero for none
	public int statusRes = 0;
	
	/**
	 * Resources localized to locale. They are reloaded by refreshTask and onConfigurationChanged
	 * and used for formatted strings and the IPv4/IPv6 suffix in describe().
	 */
	public Resources resources;
	
	/**
	 * Number of targets in the list last shown by refreshInterfaces, which returns early when a
	 * new list has the same count. Setting it to -1 forces a redraw, because no list size can
	 * equal it.
	 */
	public int listSize = -1;
	
	/**
	 * Resource ID of the license type text. Zero for none.
 	 */
	public int licenseRes = 0;
	
	/**
	 * Argument formatted into the string of {@link #licenseRes},
	 * or {@code null} when that string is shown as is.
	 */
	public String licenseArg = null;
	
	/**
	 * The license converter created on start.
	 */
	public LspConverter licenseHelper;

	/**
	 * Encrypted device identifier passed to the next activity, or {@code null}.
	 */
	public byte[] licenseData = null;
	
	/**
	 * Manages the list of network interfaces
	 */
	public InterfaceAdapter adapter;

	/**
	 * Runs when the network monitor triggers it and when the Bluetooth enable request returns. It
	 * reloads the localized resources, then rebuilds the list unless the activity is finishing.
	 */
	public final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// Reload the localized resources
			LocaleCompat.adjustScaledDensity(NetChoiceActivity.this);
			resources = LocaleCompat.getLocalizedResources(NetChoiceActivity.this, locale);
			if (!isFinishing()) {
				// Without this reset, a rebuild that finds as many targets as before would leave
				// the old views in place.
				listSize = -1;
				refreshInterfaces();
			}
		}
	};
	
    /**
     * Monitor that refreshes the interface list, or {@code null}.
     */
    public NetworkMonitor networkMonitor;
    
    // Tells if the user was asked to enable Bluetooth
    public boolean btEnablePending = false;

    /**
     * Listener to be added to buttons
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View view) {
			int id = view.getId();
    		// The button is disabled at once so a second tap cannot act twice. It is enabled again
    		// on an input error or in onRequestPermissionsResult.
    		view.setEnabled(false);
			switch (id) {
			// Every button except apply ends up here; in this class that is the Bluetooth button.
			// Request code 332 ties the permission answer to the matching case in
			// onRequestPermissionsResult. When the permission is already held, checkBluetooth runs
			// directly.
			default:
				// Check Bluetooth connect permission if does not have it
		        if (!ResourceCompat.hasPermission(NetChoiceActivity.this, BluetoothSupport.CONNECT_PERMISSION))
		        	ResourceCompat.requestPermission(NetChoiceActivity.this, BluetoothSupport.CONNECT_PERMISSION, 332);
		        else
		        	checkBluetooth();
				break;

			case R.id.apply:
		        // Find out the input value. Set rc to non zero on error
		        int rc = 0;
		        
		        // A selected value of -1 means the list has no chosen item yet.
		        InterfaceAdapter a = adapter;
		        if (a.selected < 0)
		        	rc = R.string.msgNoNetworkSelected;
		        else {
		        	ConnectionTarget item = (ConnectionTarget) a.getItem(a.selected);
	        		TextView tv = (TextView) findViewById(R.id.value);
		        	String newValue = tv.getText().toString().trim();
		        	// An empty name is an error only when no remote players are expected. With
		        	// remote players, even an empty trimmed string becomes playerName.
		        	if (!remotePlayers && newValue.length() <= 0) {
		        		tv.requestFocus();
		        		rc = R.string.msgNoPlayerName;
		        	}
		        	else
			        	playerName = newValue;
		        }
		        // On error, the toast shows the message resource held in rc, and the button is
		        // enabled again so the user can correct the input and retry.
		        if (rc != 0) {
		        	CustomToast.createWithResId(NetChoiceActivity.this, rc, Toast.LENGTH_SHORT).show();
		        	view.setEnabled(true);
		        }
		        else {
		        	// saveSelection writes the describe() string under "IF", so the next launch
		        	// can preselect the same target.
		        	saveSelection();
		        	ConnectionTarget item = (ConnectionTarget) adapter.getItem(adapter.selected);
		            Class<?> c;
		            // The target type picks the next activity. Any non-Bluetooth target goes to IP
		            // setup. Bluetooth goes to negotiation when remote players are expected,
		            // otherwise to Bluetooth connect. id is reused to hold the toast text for that
		            // choice.
		            if (!(item instanceof ConnectionTarget.BluetoothTarget)) {
		            	c = ConnectIPActivity.class;
						id =  R.string.msgStrtIPParm;
		            }
		            else if (remotePlayers) {
		            	c = NegotActivity.class;
		            	id = R.string.msgStrtListen;
		            }
		            else {
		            	c = ConnectBTActivity.class;
						id =  R.string.msgStrtBTParm;
		            }
					// The toast is sent only below SDK 5 or from SDK 11 on.
					if (LocaleCompat.SDK_INT <5 || LocaleCompat.SDK_INT >= 11)
						SignalHelper.sendToast(NetChoiceActivity.this, id, Toast.LENGTH_SHORT);
		        	
			        // This save runs every time, unlike the one in saveSelection, which runs only
			        // when a selection was stored.
			        settings.save();

		        	// Transfer the user selections as intent extras
		        	Intent intent = new Intent(NetChoiceActivity.this, c);
		        	// Copying the launching extras first forwards every option not removed in
		        	// onCreate; the background extras were removed there, so the bitmap is not
		        	// passed on.
		        	intent.putExtras(getIntent());
		        	// The key carries the index suffix 0, the same key onCreate read the name
		        	// from.
		        	intent.putExtra("com.calnozo.calsaren.common.PlayerName"+0, playerName);
		        	intent.putExtra("com.calnozo.calsaren.net.IfData", item);
		        	byte[] data = licenseData;
		        	if (data != null)
		        		intent.putExtra("com.calnozo.calsaren.net.Ldata", data);
		        	
		        	// Pass the parameters to the next applet, keeping the extras of getIntent()
		        	startActivity(intent);

		        	// Monitoring stops here because onStop may run only after finish.
		        	NetworkMonitor p = networkMonitor;
		        	if (p != null)
		        		p.stopMonitoring();
		        	finish();
		        }
				break;
			}

		}
	};
	
	/**
	 * Fills most members from the stored settings and the intent extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adjust the scaled density
		LocaleCompat.adjustScaledDensity(this);

		CalsaRenNet app = (CalsaRenNet) getApplication();

		// Get the settings and parameters
		Intent intent = getIntent();
		// Filled from the settings file. It stays empty when the file is missing or unreadable, so
		// SettingsStore then starts from an empty map.
		HashMap<String,Serializable> values = new HashMap<String,Serializable>(10);
		ObjectInputStream in = null;
		FileInputStream fin = null;
		try {
			// Read the encrypted and compressed settings file
			PasswordCipher pc = SettingsStore.CIPHER;
			// Layout read below: an int version that must be 1, three ignored shorts, a short
			// count, then count pairs of UTF key and serialized value.
			fin = openFileInput("CONSETTINGS.SET");
			CipherInputStream cin;
			try {
				Cipher cipher = pc.cipher;
				SecretKey key = pc.key;
				// The stream is decrypted with the shared cipher, key and fixed IV, then
				// gunzipped, then read as objects.
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(PasswordCipher.iv));
				cin = new CipherInputStream(fin, pc.cipher);
			}
			catch (GeneralSecurityException e) {
				// The outer catch also catches this RuntimeException, so onCreate continues with
				// whatever values were read.
				throw new RuntimeException("InvalidEnvironment", e);
			}
			in = new ObjectInputStream(new GZIPInputStream(cin));
			if (in.readInt() != 1)
				throw new IOException("Incompatible version");
			in.readShort();
			in.readShort();
			in.readShort();
			short count = in.readShort();
			for (int i = 0; i < count; i++)
				values.put(in.readUTF(), (Serializable) in.readObject());
		}
		catch (Exception e) {
			// A missing file is passed over silently; other failures are printed. Entries read
			// before a failure stay in values.
			if (!(e instanceof FileNotFoundException))
				e.printStackTrace();
		}
		// Closing the object stream closes the gzip, cipher and file streams it wraps.
		if (in != null) {
			try {
				in.close();
			}
			catch (IOException e) {}
		}
		// Without the wrapping stream, the file itself is closed.
		else if (fin != null) {
			try {
				fin.close();
			}
			catch (IOException e) {}
		}
		// The same SettingsStore is shared with the application object.
		app.settings = settings = new SettingsStore(this, values);
		locale = (Locale) intent.getSerializableExtra("com.calnozo.calsaren.common.Locale");
		app.locale = locale;
		resources = LocaleCompat.getLocalizedResources(this, locale);
		// Only license type 2 sets lcsMode. Any other value, or a missing extra (read as 0),
		// leaves it false.
		lcsMode = intent.getIntExtra("com.calnozo.calsaren.common.LcsType", 0) == 2;
    	portrait = LocaleCompat.isResourcesPortrait(resources);
    	final Configuration configuration = resources.getConfiguration();
    	keyboardAvailable = LocaleCompat.isKeyboardAvailable(configuration);
    	// This is the describe() string that saveSelection stored, used by refreshInterfaces to
    	// preselect the same target.
    	selectedIface = (String) settings.getValue("IF", null);
    	playerName = intent.getStringExtra("com.calnozo.calsaren.common.PlayerName"+0);
		// Any nonzero mask means at least one remote player is expected.
		remotePlayers = intent.getIntExtra("com.calnozo.calsaren.common.RemotePlayersMaskExtra", 0) != 0;
		hasBkgrMusic = intent.getBooleanExtra("com.calnozo.calsaren.common.HasBkgrMusic", false);
		app.hasBkgrMusic = hasBkgrMusic;
		Bitmap bmp = (Bitmap) intent.getParcelableExtra("com.calnozo.calsaren.common.BkgrBitmap");
		int bkgrColor = intent.getIntExtra("com.calnozo.calsaren.common.BkgrColor", Color.WHITE);
		Shader.TileMode tileMode = (Shader.TileMode)intent.getSerializableExtra("com.calnozo.calsaren.common.BkgrTileMode");
		// The background is applied through the application. Removing these extras afterwards
		// keeps them out of the intent forwarded on apply.
		app.setBackground(bmp, tileMode, bkgrColor);
		intent.removeExtra("com.calnozo.calsaren.common.HasBkgrMusic");
		intent.removeExtra("com.calnozo.calsaren.common.BkgrBitmap");
		intent.removeExtra("com.calnozo.calsaren.common.BkgrColor");
		intent.removeExtra("com.calnozo.calsaren.common.BkgrTileMode");
        setContentView(R.layout.netchoice);
        adapter = new InterfaceAdapter();
		// May return null; every use below checks for null first.
		networkMonitor = NetworkMonitor.create(this);
   		// initHeader returns the player-name field, which is filled with the name from the intent.
   		TextView value = initHeader((CalsaRenNet) getApplication());
		value.setText(playerName);
	}

	@Override
	public void onStart() {
		super.onStart();
		SignalHelper.sendToastBroadcast(this);
		NetworkMonitor p = networkMonitor;
		// The monitor is given refreshTask to run when it triggers, so the list follows network
		// changes while the activity is started; onStop stops it.
		if (p !=null)
			p.startMonitoring(refreshTask, null);
		
		// Encrypt the device identifier as license data
		LspConverter converter = new LspConverter(this);
		licenseHelper = converter;
		PasswordCipher pc = new PasswordCipher(SettingsStore.KEY, null);
		// converter.state is cast to this activity type, and the license fields below are set on
		// that object.
		byte[] idBytes = ResourceCompat.getAndroidId((NetChoiceActivity) converter.state).getBytes();
		byte[] encrypted;
		try {
			pc.cipher.init(Cipher.ENCRYPT_MODE, pc.key, new IvParameterSpec(PasswordCipher.iv));
			// The device identifier bytes are encrypted with SettingsStore.KEY and the fixed IV.
			// The result is forwarded as the Ldata extra when apply starts the next activity.
			encrypted = pc.cipher.doFinal(idBytes);
		}
		catch (GeneralSecurityException e) {
			throw new RuntimeException("InvalidEnvironment", e);
		}
		NetChoiceActivity activity = (NetChoiceActivity) converter.state;
		activity.licenseData = encrypted;
		// A nonzero licenseRes makes refreshInterfaces show the apply button. A zero statusRes
		// lets the list show. A null licenseArg makes updateLicenseText show licLight unformatted.
		activity.licenseRes = R.string.licLight;
		activity.statusRes = 0;
		activity.licenseArg = null;
		activity.runOnUiThread(new ProgressDismissTask(activity));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with startMonitoring in onStart, so refreshTask does not run while the activity is
		// stopped.
		NetworkMonitor p = networkMonitor;
		if (p != null)
			p.stopMonitoring();
	}
	
	/**
	 * Called from onCreate and again after each setContentView in onConfigurationChanged, since
	 * the new layout needs the background, header and name label set again. Returns the name field
	 * so the caller can restore its text.
	 */
	public final TextView initHeader(CalsaRenNet app) {
		// Set the decorative frame as content background
		app.applyBackground(this, R.id.root);
        app.applyStrokeDrawable(this, R.id.content, R.drawable.cntnt_frm_bkgr);
        
        // Set the applet header
        if (lcsMode)
        	findViewById(R.id.progrMsg).setVisibility(View.VISIBLE);
		TextView value = (TextView) findViewById(R.id.version);
		StringBuilder buffer = new StringBuilder();
		try {
			final PackageManager manager = getPackageManager();
			final PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			buffer.append(resources.getString(R.string.appVersion, info.versionName));
			// In portrait the version and date share one line, joined by a bullet; in landscape
			// they are on two lines.
			buffer.append(portrait ? " \u2022 " : "\n");
			Locale resourcesLocale = LocaleCompat.getResourcesLocale(getResources());
			DateFormat fmt;
			// If the resources locale cannot be used, it falls back to the medium style in the
			// default locale, then to the plain default instance.
			try {
				fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, resourcesLocale);
			}
			catch (Exception e) {
				try {
					fmt = DateFormat.getDateInstance(DateFormat.MEDIUM);
				}
				catch (Exception e2) {
					fmt = DateFormat.getDateInstance();
				}
			}
			buffer.append(fmt.format(new Date(1632119522505L)));
		}
		catch (Exception e) {}
		value.setText(buffer.toString());
		
		// Write the label associated with the player name field
		ViewGroup group =  (ViewGroup)findViewById(R.id.title);
		TextView label = (TextView)group.findViewById(R.id.label);
		label.setText(R.string.lblChoiceName);
		value = (TextView)group.findViewById(R.id.value);
		value.setGravity(Gravity.CENTER);
		return value;
	}

    /**
     * Returns false when no Bluetooth support exists or it is unavailable, and true otherwise. If
     * Bluetooth is on, the list is rebuilt now. If it is off, the user is asked to turn it on
     * under request 333, which onActivityResult answers with refreshTask. btEnablePending makes
     * that rebuild preselect Bluetooth. Below SDK 5 no request is made, and a failure to start the
     * request is ignored.
     */
    public final boolean checkBluetooth() {
		BluetoothSupport bts = BluetoothSupportFactory.create(this);
		if (bts==null || !bts.isAvailable())
			return false;
		if (bts.isEnabled())
			refreshInterfaces();
		else {
			btEnablePending = true;
			if (LocaleCompat.SDK_INT >=5)
				try {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 333);
				}
				catch (Exception e) {
				}
		}
		return true;
	}
	/**
     * Fills the available network interfaces in the list.
	 */
	public void refreshInterfaces() {
    	// hasIpv4 and hasIpv6 span all interfaces, so the list holds at most one address of each
    	// family. Example: if interface A has one IPv4 and two IPv6 addresses and B has one IPv4,
    	// both entries come from A.
    	LinkedList<ConnectionTarget> list = new LinkedList<ConnectionTarget>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				boolean hasIpv4 = false, hasIpv6 = false;
		    	while (interfaces.hasMoreElements()) {
		    		NetworkInterface n = interfaces.nextElement();
		    		String name = n.getName();
		    		// Interfaces whose names NetworkInterfaces does not recognize (negative index)
		    		// are skipped.
		    		if (NetworkInterfaces.findInterfaceIndex(name) < 0)
		    			continue;
		    		Enumeration<InetAddress> addresses = n.getInetAddresses();
		    		while (addresses.hasMoreElements()) {
		    			InetAddress a = addresses.nextElement();
		    			if (a instanceof Inet4Address) {
			    			if (hasIpv4)
			    				continue;
		    				hasIpv4 = true;
		    			}
		    			else if (a instanceof Inet6Address) {
			    			if (hasIpv6)
			    				continue;
		    				hasIpv6 = true;
		    			}
		    			else
		    				continue;
			    		ConnectionTarget.IpTarget item = new ConnectionTarget.IpTarget(name, a);
		    			list.add(item);
		    		}
		    	}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		BluetoothSupport bts = BluetoothSupportFactory.create(this);
		if (bts != null && bts.isEnabled()) {
			BluetoothAdapter btAdapter = bts.adapter;
			String btName = btAdapter == null ? null : btAdapter.getName();
			// Bluetooth is added last and only when enabled. Its name is null when the support
			// object has no adapter.
			list.add(new ConnectionTarget.BluetoothTarget("btooth", btName));
		}

    	int size = list.size();
    	
		// Only counts are compared, so a list of the same size with different targets does not
		// redraw.
		if (size == listSize)
			return;
		listSize = size;

        ListView listView = (ListView) findViewById(R.id.list);
		View iface = findViewById(R.id.iface);
        View footer = findViewById(R.id.footer);
        TextView message = (TextView) findViewById(R.id.message);
        View bluetoothButton = footer.findViewById(R.id.disc);
        
		BluetoothSupport support = BluetoothSupportFactory.create(this);
        boolean hasBluetooth = support != null && support.isAvailable();
        
        int gravity;
		// The enable button shows only when Bluetooth exists but is off. The interface view is
		// then centered instead of left-aligned.
		if (!hasBluetooth || support.isEnabled()) {
			// No Bluetooth device or Bluetooth enabled: no manual enabling is needed
			bluetoothButton.setVisibility(View.GONE);
			gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		}
		else {
			// Bluetooth available but disabled: offer to enable it
			bluetoothButton.setVisibility(View.VISIBLE);
			bluetoothButton.setEnabled(true);
			bluetoothButton.setOnClickListener(clickListener);
			gravity = Gravity.CENTER;
		}
        
        FrameLayout.LayoutParams ifaceParams = (FrameLayout.LayoutParams)iface.getLayoutParams();
        ifaceParams.gravity = gravity;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) message.getLayoutParams();
		// The list shows only when targets exist and no status message is set; otherwise the else
		// branch shows a message.
		if (size > 0 && statusRes == 0) {
            // Content section: write the interface values
			message.setText(R.string.lblChoiceNet);
			listView.setVisibility(View.VISIBLE);
			layoutParams.gravity = Gravity.LEFT | (portrait ? Gravity.BOTTOM : Gravity.TOP);
	        listView.setAdapter(adapter);
	        InterfaceAdapter a = adapter;
	        List<ConnectionTarget> items = a.items;
	        // The old items are kept until the selected one is described, so the selection can be
	        // matched by text in the new list.
	        a.items = list;
	        String selectedDescription = selectedIface;
	        int sel = a.selected;
			if (sel >=0 && items != null)
				// Keep the current selection across refreshes
				selectedDescription = a.describe(items.get(sel));
	        // itemPos ends as 0 when the list has items. btPos and ipv4Pos mark the Bluetooth and
	        // IPv4 entries. selPos marks the entry whose description equals the previous one.
	        int itemPos = -1, btPos = -1, ipv4Pos = -1, selPos = -1;
	        Iterator<ConnectionTarget> iter = list.iterator();
	        for (int i = 0; iter.hasNext(); i++) {
	        	ConnectionTarget item = iter.next();
	        	String description = a.describe(item);
	        	if (description.equals(selectedDescription))
	        		selPos = i;
	        	if (itemPos < 0)
	        		itemPos = i;
	        	if (item instanceof ConnectionTarget.BluetoothTarget)
	        		btPos = i;
	        	else if (item instanceof ConnectionTarget.IpTarget && ((ConnectionTarget.IpTarget)item).address instanceof Inet4Address)
    				ipv4Pos = i;
	        }
			// Select Bluetooth after it was enabled, else the former selection, else Bluetooth, IPv4 or the first item
	        int pendingPos = btEnablePending ? btPos : -1;
	        if (pendingPos >= 0)
	        	selPos = pendingPos;
	        if (selPos < 0)
	        	selPos = btPos;
	        if (selPos < 0)
	        	selPos = ipv4Pos;
	        if (selPos < 0)
	        	selPos = itemPos;
	        // Cleared after one rebuild, so Bluetooth is forced only on the rebuild that follows
	        // the enable request.
	        btEnablePending = false;

	        a.setSelected(selPos);
	        listView.setOnItemClickListener(itemClickListener);
			// Runtime permissions start at SDK 23. Below it, or once audio recording is granted,
			// the permission prompt view is hidden.
			if (LocaleCompat.SDK_INT < 23 || ResourceCompat.hasPermission(this, Manifest.permission.RECORD_AUDIO))
				iface.setVisibility(View.INVISIBLE);
			else {
				iface.setVisibility(View.VISIBLE);
				iface.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ask for the permission to record audio
			        	AlertDialog.Builder builder = new AlertDialog.Builder(NetChoiceActivity.this);
						builder.setTitle(null);
						builder.setMessage(R.string.prptRecAudioPermis);
						// Yes hands the request to PermissionRequestListener; No just closes the
						// dialog.
						builder.setPositiveButton(R.string.yes, new PermissionRequestListener(NetChoiceActivity.this));
						builder.setNegativeButton(R.string.no, null);
						builder.show();
					}
				});
			}
			
			footer.setVisibility(View.VISIBLE);
        	// The apply button shows only after onStart has set licenseRes, which happens on every
        	// start.
        	if (licenseRes != 0) {
        		final View applyButton = footer.findViewById(R.id.apply);
             	applyButton.setVisibility(View.VISIBLE);
             	applyButton.setOnClickListener(clickListener);
        	}
		}
		else {
			// A set statusRes wins. Otherwise below SDK 3 the text says there is no network, and
			// from SDK 3 on it says to wait for one.
			int res = statusRes;
			if (res == 0)
				res = LocaleCompat.SDK_INT < 3 ? R.string.msgNoNetwork : R.string.msgWaitNetwork;
			message.setText(res);
			layoutParams.gravity = Gravity.CENTER;
			listView.setVisibility(View.GONE);
			iface.setVisibility(View.INVISIBLE);
			// When Bluetooth exists, and either lcsMode is set or no status message is set, the
			// footer shows only the Bluetooth button so the user can turn Bluetooth on.
			if ((lcsMode || statusRes == 0) && hasBluetooth) {
				footer.setVisibility(View.VISIBLE);
				// Only the button enabling Bluetooth is offered
				footer.findViewById(R.id.apply).setVisibility(View.GONE);
            	bluetoothButton.setVisibility(View.VISIBLE);
				bluetoothButton.setOnClickListener(clickListener);
			}
			else
				footer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Manages the content area of the applet.
	 *
	 */
	public class InterfaceAdapter extends BaseAdapter {
		/**
		 * Position of the chosen item in items, or -1 for none.
		 */
		public int selected = -1;

		public LayoutInflater inflater = getLayoutInflater();
		
		/**
		 * Stays null until the first list build, so getCount returns 0 and getItem returns null
		 * before then.
		 */
		public List<ConnectionTarget> items;

		@Override
		public int getCount() {
			if (items == null)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null)
				return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	    
		/**
		 * Selects the interface item when it is not the current item, in order to make its checked box visible.
		 * @param pos the position of the item
		 */
		public void setSelected(int pos) {
			// Picking the current position again does nothing, which avoids a redraw and a scroll.
			if (selected == pos)
				return;
			selected = pos;
			// Redrawing the rows updates which row's checkbox is checked.
			notifyDataSetChanged();
			if (pos >= 0) {
				final ListView listView = (ListView) findViewById(R.id.list);
				// The scroll runs after 500 ms and reads selected when it runs, so a later choice
				// made within the delay wins.
				listView.postDelayed(new Runnable() {
					@Override
				    public void run() {
						listView.setSelection(selected);
				    }
				}, 500);
			}
		}

		@Override
		public View getView(int position, View item, ViewGroup parent) {
	        // A recycled row view is reused when given; otherwise the row layout is inflated.
	        ViewGroup itemView = (ViewGroup) (item == null ? inflater.inflate(R.layout.netch_item, parent, false) : item);
	        ConnectionTarget siface = items.get(position);
	        int icon = -1;
	        if (siface instanceof ConnectionTarget.BluetoothTarget)
	        	icon = ((ConnectionTarget.BluetoothTarget)siface).isBluetooth() ? R.drawable.ntbt : R.drawable.ntble;
	        else if (siface instanceof ConnectionTarget.IpTarget)
	        	icon = ((ConnectionTarget.IpTarget)siface).address instanceof Inet4Address ? R.drawable.ntip4 : R.drawable.ntip6;
	        
			CheckBox cbox = (CheckBox)itemView.findViewById(R.id.cbox);
			cbox.setChecked(selected == position);
			// Only a positive resource id sets an image; other target types leave the icon unset.
			if (icon > 0)
				((ImageView) itemView.findViewById(R.id.label)).setImageResource(icon);
	        
			((TextView) itemView.findViewById(R.id.value)).setText(describe(siface));
			return itemView;
		}

	    /**
	     * Stored value that shall identify the interface across refreshes.
	     * @param siface the network interface
	     * @return a string describing the interface in a standardized way
	     */
		public final String describe(ConnectionTarget siface) {
	    	// The text is the interface name from NetworkInterfaces, plus " - " and the IPv4 or
	    	// IPv6 label for IP targets; Bluetooth gets the name only. The suffix comes from the
	    	// localized resources, so a stored string matches later only if the same text is
	    	// produced.
	    	StringBuilder sb = new StringBuilder();
	    	sb.append(NetworkInterfaces.getInterfaceName(NetChoiceActivity.this, siface));
	        int typeRes = 0;
	        if (siface instanceof ConnectionTarget.IpTarget) {
	        	InetAddress a = ((ConnectionTarget.IpTarget)siface).address;
	            if (a instanceof Inet4Address)
	            	typeRes = R.string.ifcIPv4;
	            else if (a instanceof Inet6Address)
	            	typeRes = R.string.ifcIPv6;
	        }
	        if (typeRes != 0) {
		    	sb.append(" - ");
		    	sb.append(resources.getText(typeRes));
	        }
	    	return sb.toString();
		}
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			// Taps only move the selection; the next activity starts from the apply button.
			adapter.setSelected(pos);
		}
	};
	
	/**
	 * Stores the selected interface in the settings.
	 */
	public final void saveSelection() {
		boolean changed = false;
        
        InterfaceAdapter a = adapter;
        // The bounds check keeps a stale index from throwing. With nothing selected, "IF" is left
        // as it was and nothing is saved.
        String ifaceName = a.selected >= 0 && a.items != null && a.selected < a.items.size()
        		? a.describe(a.items.get(a.selected)) : null;
        if (ifaceName != null) {
        	settings.values.put("IF", ifaceName);
        	changed = true;
        }
        if (changed)
        	settings.save();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Focus and name are captured before the layout may be replaced, since a new content view
		// creates new views.
		View focus = getCurrentFocus();
		int focusId = focus ==null ? View.NO_ID : focus.getId();
		String newPlayerName = ((TextView) findViewById(R.id.value)).getText().toString().trim();
		// A blank name is restored as null, which leaves the field empty.
		if (newPlayerName.length() <= 0)
			newPlayerName = null;
		super.onConfigurationChanged(newConfig);
		
        CalsaRenNet app = (CalsaRenNet) getApplication();

        // Set the new resources and orientation
		LocaleCompat.adjustScaledDensity(this);
		resources = LocaleCompat.getLocalizedResources(this, locale);
        boolean newPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean newKeyboardAvailable = LocaleCompat.isKeyboardAvailable(newConfig);
		// Only a change of orientation or keyboard rebuilds the layout; other changes just reload
		// the resources.
		if (newKeyboardAvailable == keyboardAvailable && newPortrait == portrait)
			return;
		keyboardAvailable = newKeyboardAvailable;
		// Forces refreshInterfaces to fill the new list view, even when the target count is
		// unchanged.
		listSize = -1;

		portrait = newPortrait;
		setContentView(R.layout.netchoice);
    	
		// Redisplay the current content
        TextView value = initHeader(app);
		value.setText(newPlayerName);
		// Once a license text is set, the progress bar in the fresh layout is hidden.
		if (licenseRes != 0)
			findViewById(R.id.progrBar).setVisibility(View.GONE);

		updateLicenseText();

		app.applyBackground(this, R.id.root);
		refreshInterfaces();
        // Try to keep the focus
		if (focusId != View.NO_ID)
		{
			// The view is found by its id in the new layout. If no view has that id, focus stays
			// where the layout put it.
			View v = findViewById(focusId);
			if (v != null)
				v.requestFocus();
		}
	}
	
	/**
	 * Updates the licence key status text.
	 */
	public void updateLicenseText() {
        // Three cases: a zero resource shows an empty text, a null argument shows the resource as
        // is, and otherwise the resource is formatted with the argument.
        TextView tv = (TextView)findViewById(R.id.lictype);
		final String s;
		int res = licenseRes;
		if (res == 0)
			s = "";
		else {
			String arg = licenseArg;
			if (arg == null) {
				tv.setText(res);
				return;
			}
			s = resources.getString(res, arg);
		}
		tv.setText(s);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 333 matches the request in checkBluetooth. The list is rebuilt whatever the result, so a
    	// declined request just redraws with Bluetooth still off.
    	if (requestCode == 333 && !isFinishing())
    		refreshTask.run();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the selection before finishing and consumes the key. Other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveSelection();
			finish();
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so background music is on only while this activity is in the
        // foreground.
        if (hasBkgrMusic)
            sendBroadcast(IntentActions.musicOffIntent);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 332 comes from the Bluetooth button. If the connect permission is granted and
		// checkBluetooth returns true, nothing more is done. Otherwise the button is enabled again
		// so the user can retry, and control falls through to the audio check.
		case 332:
			int i = ResourceCompat.indexOf(permissions, BluetoothSupport.CONNECT_PERMISSION);
			if (i >= 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED && checkBluetooth())
				return;
			findViewById(R.id.disc).setEnabled(true);
			// fall through
		case 331:
			// i is reused. When audio recording was granted, the prompt view is hidden and a toast
			// confirms the grant.
			i = ResourceCompat.indexOf(permissions, Manifest.permission.RECORD_AUDIO);
			if (i >= 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				findViewById(R.id.iface).setVisibility(View.INVISIBLE);
				CustomToast.createWithResId(this, R.string.msgRecAudioGrandted, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        if (hasBkgrMusic)
            sendBroadcast(IntentActions.musicOnIntent);
    }
}
