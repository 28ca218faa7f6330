package com.calnozo.calsaren.net.connect;

import app.compat.DrawableUtils;
import app.compat.LocaleCompat;
import app.compat.ResourceCompat;
import app.calsaren.core.SettingsStore;
import app.calsaren.netmon.DialogDismissTask;
import app.calsaren.netmon.SearchCancelListener;
import app.calsaren.ui.IntentActions;
import app.signal.SignalHelper;
import bluetooth.BluetoothSupportFactory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.calsaren.net.CalsaRenNet;
import com.calnozo.calsaren.netlight.R;

/**
 * Runs Bluetooth discovery between onStart and onStop and lists the named devices found. The
 * chosen BluetoothDevice is returned under the RemoteHost extra with RESULT_OK; otherwise the
 * result is RESULT_CANCELED.
 */
@TargetApi(5)
public class SearchBTActivity
   extends
   Activity
{
   /**
    * Collection of all user resources.
    */
   public Resources resources;
   /**
    * Whether it is allowed to broadcast 'music on/off' intents.
    */
   public boolean broadcastsEnabled;
   /**
    * Bluetooth device adapter.
    */
   public BluetoothAdapter bluetoothAdapter;

   /**
    * Layout inflater for displaying found devices.
    */
   public LayoutInflater inflater;

   /**
    * Progress bar used during searching.
    */
   public View progressView;
   /**
    * Progress text indicating searching progress.
    */
   public TextView progressText;
   /**
    * List of devices found during the current discovery.
    */
   public ViewGroup resultList;

   /**
    * Receiver for all events associated with device discovery.
    */
   public BroadcastReceiver discoveryReceiver =
      new BroadcastReceiver()
      {
         @Override
         public
         void onReceive(
            Context context, Intent intent)
         {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
               // The progress bar's visibility doubles as the "discovery active" flag read by
               // cancelListener.
               progressView.setVisibility(View.VISIBLE);
               progressText.setText(R.string.msgSearching);
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
               finishDiscovery(true);
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
               BluetoothDevice device =
                  (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               addDevice(device);
            }
         }
      };

   /**
    * Click listener to process selection of a found device.
    */
   public View.OnClickListener deviceClickListener =
      new View.OnClickListener()
      {
         @Override
         public
         void onClick(View view)
         {
             SearchBTActivity.this.selectDevice(view);
         }
      };

   /**
    * Click listener to process requests to cancel the device search.
    */
   public View.OnClickListener cancelListener =
      new View.OnClickListener()
      {
         @Override
         public
         void onClick(View view)
         {
            // Hides itself so the same press cannot be acted on twice.
            view.setVisibility(View.INVISIBLE);

            if (progressView.getVisibility() == View.VISIBLE)  // discovery active?
            {
               // During discovery, cancel stops it and keeps the devices found so far. Otherwise
               // it leaves the search.
               bluetoothAdapter.cancelDiscovery();
               finishDiscovery(true);
            }
            else cancelSearch();
         }
      };

   /**
    * Ends device discovery and presents its results.
    *
    * @param autoCancel whether to close without prompting when nothing was found, and not to
    *                   select a single found device automatically.
    */
   public
   void finishDiscovery(
      boolean autoCancel)
   {
      SignalHelper.sendToastBroadcast(this);
      // The receiver may already be unregistered by cancelSearch or onStop. The
      // IllegalArgumentException this raises is ignored so the calls can repeat.
      try { unregisterReceiver(discoveryReceiver); } catch(IllegalArgumentException ignore) {}
      progressView.setVisibility(View.INVISIBLE);
      int count = resultList.getChildCount();

      progressText.setText(R.string.msgSearchComplete);
      // With none found, autoCancel closes the search after 3 s; otherwise a dialog is shown and
      // dismissed after 3 s. With exactly one found and no autoCancel, it is selected
      // automatically. Every call in this class passes true.
      if (count <= 0)
      {
         if (!autoCancel)
         {
            if (!isFinishing())
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(null);
               builder.setMessage(R.string.bnrNoBtDevices);
               builder.setCancelable(true);
               builder.setOnCancelListener(new SearchCancelListener(this));

               Dialog alert = builder.create();
               alert.show();
               resultList.postDelayed(
                  new DialogDismissTask(this, alert), 3000L);
            }
         }
         else progressText.postDelayed(
                 new Runnable()
                 {
                  @Override
                  public void run()
                  {
                     // Skipped if the activity is already closing, so finish is not repeated,
                     // or if a fresh discovery is running since the screen came back.
                     if (!SearchBTActivity.this.isFinishing()
                        && progressView.getVisibility() != View.VISIBLE)
                        SearchBTActivity.this.cancelSearch();
                  }
                 },
                 3000L);
      }
      else if (count > 1 || autoCancel) {/* allow user to select from devices found: no-op */}
      else selectDevice(resultList.getChildAt(0));
   }

   /**
    * Cancels the search for devices and returns to the parent activity.
    */
   public
   void cancelSearch()
   {
      try { unregisterReceiver(discoveryReceiver); } catch(IllegalArgumentException ignore) {}
      setResult(RESULT_CANCELED);
      finish();
   }

   /**
    * Adds the given device as a selectable choice in the panel.
    *
    * @param device device info of the device found.
    */
   private
   void addDevice(
      BluetoothDevice device)
   {
      String name = device.getName();
      // Devices that report no name are not listed.
      if (!ResourceCompat.isEmpty(name))
      {
         TextView textView = (TextView) inflater.inflate(R.layout.srch_item, resultList, false);
         textView.setText(name);
         // The tag carries the device, which selectDevice returns as the result.
         textView.setTag(device);
         textView.setOnClickListener(deviceClickListener);
         resultList.addView(textView);
      }
   }

   @Override
   public
   void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      LocaleCompat.adjustScaledDensity(this);

      CalsaRenNet app = (CalsaRenNet) getApplication();
      // Resources are reloaded in the app's locale after a configuration change.
      resources = LocaleCompat.getLocalizedResources(this, app.locale);

      app.applyBackground(this, R.id.root);
   }

   @Override
   public
   void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      LocaleCompat.adjustScaledDensity(this);

      CalsaRenNet app = (CalsaRenNet) getApplication();
      resources = getResources();
      inflater = getLayoutInflater();
      broadcastsEnabled = app.hasBkgrMusic;

      setContentView(R.layout.search);
      app.applyBackground(this, R.id.root);

      app.applyStrokeDrawable(this, R.id.content, R.drawable.cntnt_frm_bkgr);

      TextView textView = (TextView) findViewById(R.id.title);
      GradientDrawable drawable = (GradientDrawable) ResourceCompat.getDrawableCompat(
         resources, R.drawable.page_ttl_bkgr);
      drawable.setColor(app.strokeColor);
      DrawableUtils.setBackground(textView, drawable);
      textView.setText(resources.getString(
         R.string.ttlSearch, SettingsStore.AddressType.BT));

      findViewById(R.id.cancel).setOnClickListener(cancelListener);

      bluetoothAdapter = BluetoothSupportFactory.create(this).adapter;
      progressView = findViewById(R.id.progrBar);
      progressText = (TextView) findViewById(R.id.progrMsg);
      resultList = (ViewGroup) findViewById(R.id.list);
   }

   @Override
   public
   void onStart()
   {
      super.onStart();

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
      intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      // The receiver is registered before discovery starts, so DISCOVERY_STARTED is not missed.
      registerReceiver(discoveryReceiver, intentFilter);

      // A fresh discovery lists its devices anew.
      resultList.removeAllViews();
      bluetoothAdapter.startDiscovery();
   }

   @Override
   public
   void onStop()
   {
      // Discovery is stopped whenever the activity leaves the screen, and onStart starts it again.
      bluetoothAdapter.cancelDiscovery();
      try { unregisterReceiver(discoveryReceiver); } catch(IllegalArgumentException ignore) {}
      super.onStop();
   }

   /**
    * Processes selection of the given device.
    *
    * @param view view selected by user.
    */
   public void selectDevice(View view)
   {
      // disable the list to prevent selecting multiple devices
      ((View) view.getParent()).setEnabled(false);

      // stop the discovery
      bluetoothAdapter.cancelDiscovery();

      // The result carries the BluetoothDevice itself, not a host string.
      setResult(RESULT_OK,
                new Intent().putExtra("com.calnozo.calsaren.net.RemoteHost",
                                      (BluetoothDevice) view.getTag()));
      finish();
   }

   @Override
   public void attachBaseContext(Context base)
   {
      Context context = LocaleCompat.createLocalizedContext(
         base, ((CalsaRenNet) base.getApplicationContext()).locale);

      super.attachBaseContext(context);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back is consumed and returns RESULT_CANCELED, like cancelling the search.
      if (keyCode == KeyEvent.KEYCODE_BACK)  // back key cancels the search
      {
         cancelSearch();
         return true;
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public
   void onPause()
   {
      super.onPause();

      if (broadcastsEnabled)
         sendBroadcast(IntentActions.musicOffIntent);
   }

   @Override
   public
   void onResume()
   {
      super.onResume();

      if (broadcastsEnabled)
         sendBroadcast(IntentActions.musicOnIntent);
   }
}
