/*
 * Bluetooth client screen that lists bonded devices and highlights the address saved in settings.
 * Its search button opens SearchBTActivity (request 12000) once the scan permission is granted
 * (request 12001). Choosing a device saves its address under the BT or BTLE address type and fills
 * ifData's label and description. It then starts NegotActivity with this intent's extras and
 * finishes. When ifData.isBluetooth() is false, a device returned from search is first bonded
 * through a reflective createBond, and the bond-state receiver connects once bonding ends.
 * searchStarted triggers one automatic search on first start when nothing is listed.
 */
package com.calnozo.calsaren.net.connect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.DrawableUtils;
import app.compat.LocaleCompat;
import app.compat.ResourceCompat;
import app.calsaren.core.ConnectionTarget;
import app.calsaren.core.SettingsStore;
import app.calsaren.ui.IntentActions;
import app.signal.SignalHelper;
import app.toast.CustomToast;

import bluetooth.BluetoothSupport;
import bluetooth.BluetoothSupportFactory;

import com.calnozo.calsaren.net.CalsaRenNet;
import com.calnozo.calsaren.net.negfront.NegotActivity;
import com.calnozo.calsaren.netlight.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@TargetApi(5)
public class ConnectBTActivity extends Activity {
	
	/**
	 * View ids switched together by setSearchEnabled.
	 */
	public static final int[] searchIds = {
		R.id.search
	};
	
	public DeviceAdapter deviceAdapter;
	public boolean receiverRegistered = false;
	public boolean hasBkgrMusic;
	public boolean searchStarted;
	
	public class DeviceAdapter extends BaseAdapter {
		
		/**
		 * Set from the bonded-device set in refreshPairedDevices; it stays null while none are
		 * bonded.
		 */
		public List<BluetoothDevice> devices;
		public String currentAddress;
		public final LayoutInflater inflater;
		
		public DeviceAdapter(String currentAddress) {
			this.inflater = getLayoutInflater();
			this.currentAddress = currentAddress;
		}
		
		public int getCount() {
			return devices == null? 0 : devices.size();
		}
		
		public Object getItem(int position) {
			return devices == null? null : devices.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			
			TextView row = (TextView) (view == null?
				inflater.inflate(R.layout.lst_item, parent, false) : view);
			
			BluetoothDevice device = devices.get(position);
			row.setText(device.getName());
			
			// The row whose address matches the saved host is shown in the "current" colour.
			int colorId = device.getAddress().equals(currentAddress)?
				R.color.listItemCrnt : R.color.listItemTxt;
			row.setTextColor(ResourceCompat.getColorCompat(resources, colorId));
			
			row.setClickable(false); // ListView would use its onItemClickListener
			
			return row;
		}
	}
	
	public SettingsStore settings;
	public Resources resources;
	public ConnectionTarget.BluetoothTarget ifData;
	public SettingsStore.AddressType ifType;
	
	public View.OnClickListener searchClickListener =
		new View.OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		};
	
	public AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,
			View view, int position, long id) {
			// The list is disabled so a second tap cannot start another connection.
			parent.setEnabled(false);
			connectTo((BluetoothDevice) deviceAdapter.getItem(position));
		}
	};
	
	public BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		// Set on BOND_BONDING for the target device. Any later state for that device, bonded or
		// not, unregisters the receiver and connects.
		public boolean bondPending = false;
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = (BluetoothDevice)
				intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Filters on ifData.description, which onActivityResult sets to the device address
			// before requesting the bond.
			if (device.getAddress().equals(ifData.description)) {
				int state = intent.getIntExtra(
					BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				if (state == BluetoothDevice.BOND_BONDING) {
					bondPending = true; // wait to be bonded
				} else if (bondPending) {
					unregisterBondReceiver();
					connectTo(device);
				}
			}
		}
	};
	
	@SuppressLint("RtlHardcoded")
	public final void refreshPairedDevices() {
		
		Set<BluetoothDevice> trustedDevices =
			BluetoothSupportFactory.create(this).adapter.getBondedDevices();
		ListView list = (ListView) findViewById(R.id.list);
		TextView message = (TextView) findViewById(R.id.message);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
			message.getLayoutParams();
		
		// With no bonded devices, a centered message replaces the list. devices is left untouched,
		// so on first start getCount stays 0 and onStart launches a search.
		if (trustedDevices.isEmpty()) {
			message.setText(R.string.msgNoPaired);
			layoutParams.gravity = Gravity.CENTER;
			list.setVisibility(View.GONE);
		} else {
			message.setText(R.string.lblChoicePairedDev);
			layoutParams.gravity = Gravity.LEFT|Gravity.TOP;
			list.setVisibility(View.VISIBLE);
			list.setOnItemClickListener(deviceClickListener);
			// The Set is copied into a list for positional access, in the set's iteration order.
			deviceAdapter.devices = new ArrayList<BluetoothDevice>(trustedDevices);
			deviceAdapter.notifyDataSetChanged();
			list.setAdapter(deviceAdapter);
		}
	}
	
	public final void setSearchEnabled(boolean enabled) {
		for (int id : searchIds) {
			findViewById(id).setEnabled(enabled);
		}
	}
	
	/**
	 * Saves the address before building the next screen, so the next visit highlights it.
	 */
	public void connectTo(BluetoothDevice device) {
		
		SignalHelper.sendToast(this, R.string.msgStrtConn, Toast.LENGTH_SHORT);
		
		String address = device.getAddress();
		settings.putHost(ifType, address);
		settings.save();
		
		ifData.label = device.getName();
		ifData.description = address;
		
		// All extras of the launching intent are forwarded. Finishing keeps this screen off the
		// back stack.
		startActivity(new Intent(this, NegotActivity.class).putExtras(getIntent()));
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The list is refreshed for any result, since searching may have changed the bonded set.
		// Only a returned device continues.
		if (requestCode == 12000) {
			
			refreshPairedDevices();
			
			if (data == null) { return; }
			
			BluetoothDevice device = (BluetoothDevice) data.getParcelableExtra(
				"com.calnozo.calsaren.net.RemoteHost");
			
			if (device == null) { return; }
			
			// Disabled while pairing or connecting, so no other row can be chosen.
			findViewById(R.id.list).setEnabled(false);
			
			if (!ifData.isBluetooth()) {
				boolean pairPending = false;
				try {
					// The receiver is registered before createBond is invoked so that no
					// bond-state broadcast is missed.
					Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
					ifData.description = device.getAddress();
					IntentFilter intentFilter = new IntentFilter(
						BluetoothDevice.ACTION_BOND_STATE_CHANGED);
					intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
					registerReceiver(bondReceiver, intentFilter);
					receiverRegistered = true;
					// True means bonding started and the receiver will connect later. False or an
					// exception falls through to a direct connect.
					pairPending = (Boolean) createBondMethod.invoke(device);
					if (pairPending) {
						CustomToast.createWithResId(
							this, R.string.msgPairing, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					unregisterBondReceiver(); // can be registered but not invoked
				}
				if (pairPending) {
					return;
				}
			}
			connectTo(device);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		LocaleCompat.adjustScaledDensity(this);
		
		CalsaRenNet app = (CalsaRenNet)getApplication();
		
		resources = getResources();
		
		Intent intent = getIntent();
		settings = app.settings;
		hasBkgrMusic = app.hasBkgrMusic;
		ifData = (ConnectionTarget.BluetoothTarget) intent.getSerializableExtra("com.calnozo.calsaren.net.IfData");
		// The settings key follows the interface kind: BT when isBluetooth(), otherwise BTLE.
		ifType = ifData.isBluetooth()?
			SettingsStore.AddressType.BT : SettingsStore.AddressType.BTLE;
		
		setContentView(R.layout.conn_bt);
		// Built before refreshPairedDevices, which fills it, and seeded with the saved host for
		// highlighting.
		deviceAdapter = new DeviceAdapter(settings.getHost(ifType));
		
		app.applyBackground(this, R.id.root);
		app.applyStrokeDrawable(this, R.id.content, R.drawable.cntnt_subfrm_bkgr);
		
		TextView title = (TextView) findViewById(R.id.title);
		GradientDrawable titleDrawable = (GradientDrawable)
			ResourceCompat.getDrawableCompat(resources, R.drawable.page_ttl_bkgr);
		// The title background is tinted with the app's stroke colour.
		titleDrawable.setColor(app.strokeColor);
		DrawableUtils.setBackground(title, titleDrawable);
		
		int ifTypeId = ifData.isBluetooth()?
			R.string.ifcBTShort : R.string.ifcBTLEShort;
		String ifTypeStr = resources.getString(ifTypeId);
		title.setText(resources.getString(R.string.ttlClient, ifTypeStr));
		
		TextView ifLabel = (TextView) findViewById(R.id.localAddr);
		ifLabel.setText(ifData.address);
		
		((TextView) findViewById(R.id.message)).setText(R.string.lblChoicePairedDev);
		
		refreshPairedDevices();
		
		findViewById(R.id.search).setOnClickListener(searchClickListener);
		
		// True on a fresh start; on recreation the saved value replaces it.
		searchStarted = true;
		
		if (savedInstanceState != null) {
			
			searchStarted = savedInstanceState.getBoolean("com.calnozo.calsaren.net.BTSearch");
			
			// -1 means no focused view id was saved.
			int id = savedInstanceState.getInt("com.calnozo.calsaren.net.FocItem", -1);
			if (id != -1) {
				View view = findViewById(id);
				view.requestFocus();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		
		// refused ends up true when any permission was refused, and then no search starts.
		if (requestCode == 12001) {
			boolean refused = false;
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					refused = true;
					break;
				}
			}
			if (refused) { return; }
            // Same launch as the granted path in startSearch.
            setSearchEnabled(false);
            SignalHelper.sendToast(this, R.string.msgBTSearchStart, Toast.LENGTH_SHORT);
			startActivityForResult(new Intent(this, SearchBTActivity.class),
				12000);
		}
	}
	
	/**
	 * With the permission, it disables search and opens SearchBTActivity. Without it, it requests
	 * the permission and continues in onRequestPermissionsResult.
	 */
	public void startSearch() {
		String permission = BluetoothSupport.SCAN_PERMISSION;
		if (ResourceCompat.hasPermission(this, permission)) {
			setSearchEnabled(false);
			SignalHelper.sendToast(this, R.string.msgBTSearchStart, Toast.LENGTH_SHORT);
			startActivityForResult(new Intent(this, SearchBTActivity.class),
				12000);
		} else {
			ResourceCompat.requestPermission(this, permission,
				12001);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SignalHelper.sendToastBroadcast(this);
		// Auto-search runs at most once: only when flagged and nothing is listed, then the flag is
		// cleared so returning from the search does not relaunch it.
		if (searchStarted) {
			if (deviceAdapter.getCount() <= 0) {
				startSearch();
			}
			searchStarted = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables search buttons disabled while SearchBTActivity was open.
		setSearchEnabled(true);
		if (hasBkgrMusic) {
			sendBroadcast(IntentActions.musicOnIntent);
		}
	}
	
	@Override
	public void attachBaseContext(Context base) {
		// Localizes the base context with the locale stored on the application object.
		super.attachBaseContext(LocaleCompat.createLocalizedContext(base,
			((CalsaRenNet) base.getApplicationContext()).locale));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the focused view's id and the pending-search flag for recreation.
		View view = getCurrentFocus();
		if (view != null) {
			outState.putInt("com.calnozo.calsaren.net.FocItem", view.getId());
		}
		outState.putBoolean("com.calnozo.calsaren.net.BTSearch", searchStarted);
	}
	
	/**
	 * The flag prevents a double unregister; exceptions are swallowed and the flag is cleared
	 * anyway.
	 */
	public void unregisterBondReceiver() {
		if (receiverRegistered) {
			try {
				unregisterReceiver(bondReceiver);
			} catch (Exception e) {
				// ignored: receiver may already be unregistered
			}
			receiverRegistered = false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a still-registered bond receiver when the screen is destroyed mid-pairing.
		unregisterBondReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (hasBkgrMusic) {
			sendBroadcast(IntentActions.musicOffIntent);
		}
	}
}
