package com.calnozo.calsaren.net.connect;

import app.compat.DrawableUtils;
import app.compat.LocaleCompat;
import app.compat.ResourceCompat;
import app.calsaren.core.ConnectionTarget;
import app.calsaren.core.SettingsStore;
import app.calsaren.ui.IntentActions;
import app.signal.SignalHelper;
import app.toast.CustomToast;
import validation.AddressPatterns;
import bluetooth.NetworkInterfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.calsaren.net.CalsaRenNet;
import com.calnozo.calsaren.net.negfront.NegotActivity;
import com.calnozo.calsaren.netlight.R;

import java.io.Serializable;
import java.net.Inet6Address;
import java.util.Map;

/**
 * Setup panel for an IP connection, run either as a listener (server) or as a client that connects
 * to a peer. Apply checks the port and, for a client, the peer address. It then saves both to the
 * settings and hands the connection data to NegotActivity.
 */
public class ConnectIPActivity
   extends
   Activity
{
   /**
    * Filters out of the user input all characters that match the given regular expression.
    */
   public
   class CharFilterWatcher
      implements
      TextWatcher
   {
      /**
       * The regular character expression to be removed from the user input.
       */
      public String filterRegex;

      /**
       * The starting position of the characters to be replaced.
       */
      public int start;
      /**
       * The number of characters to be replaced.
       */
      public int count;
      /**
       * The characters to replace the ones being removed.
       */
      public String replacement;

      /**
       * Creates a {@link CharFilterWatcher} that filters-out the given regular character expression.
       *
       * @param regex the regular character expression to be removed from the user input.
       */
      public CharFilterWatcher(String regex)
      {
         filterRegex = regex;
      }

      @Override
      public
      void afterTextChanged(Editable text)
      {
         // Read once into a local, because text.replace below re-enters onTextChanged, which
         // overwrites the replacement field.
         String replace = replacement;
         // The replace call fires the watcher again for the inserted text. That text is already
         // filtered, so the nested call leaves replacement null and the recursion stops. Replacing
         // with an empty string ends the same way, with count 0.
         if (replace != null) text.replace(start, start + count, replace);
      }

      @Override
      public
      void beforeTextChanged(
         CharSequence input, int start, int count, int after)
      {
         // do nothing
      }

      @Override
      public
      void onTextChanged(
         CharSequence input, int start, int before, int count)
      {
         // Every change records its inserted range, even when it needs no filtering, so a stale
         // replacement never survives to afterTextChanged.
         String regex = filterRegex;
         if (regex != null)
         {
            this.start = start;
            this.count = count;
            // Only the newly inserted characters [start, start+count) are filtered. Text that was
            // already there is never re-checked.
            replacement = input.subSequence(start, start + count).toString();
            replacement = replacement.replaceAll(regex, "");
            // Nothing was removed, so no replacement is needed. For example, typing "a1" into the
            // port field (filter [^\p{N}]) gives "1" with count 2, so the two characters are
            // replaced by "1".
            if (replacement.length() == count) replacement = null;
         }
      }
   }

   /**
    * Id's of all the buttons in the panel.
    */
   public static final int[] buttonIds =
      {
         R.id.search, R.id.reset, R.id.apply
      };

   /**
    * Regular expression of invalid character for filtering-out while receiving keyboard input.
    */
   public String invalidCharRegex;

   /**
    * Settings holding the recently used remote hosts and port.
    */
   public SettingsStore settingsStore;

   /**
    * Address type of connection to establish.
    */
   public SettingsStore.AddressType addressFamily;

   /**
    * Interface data for the connection.
    */
   public ConnectionTarget.IpTarget ifData;

   /**
    * Collection of user resources.
    */
   public Resources resources;
   /**
    * Whether it is allowed to broadcast 'music on/off' intents.
    */
   public boolean broadcastsEnabled;

   /**
    * The local address for reference when communicating with the peer.
    */
   public String localAddress;

   /**
    * User-editable field to collect the host name of the peer.
    */
   public EditText connectToEdit;

   /**
    * Character filter of the peer field.
    */
   public CharFilterWatcher connectToFilter;

   /**
    * Whether this player listens for a connection (server) rather than connecting (client).
    */
   public boolean listening;

   /**
    * Identifier of the panel item that currently has focus.
    */
   public int focusedId = -1;

   /**
    * Focus change listener to set the identifier of the panel item that receives or loses focus.
    */
   public View.OnFocusChangeListener focusListener =
      new View.OnFocusChangeListener()
      {
         @Override
         public
         void onFocusChange(
            View view, boolean hasFocus)
         {
            int id = view.getId();
            // A focused value field reports the id of its container (port or connTo), so saved
            // state names the container. onCreate maps it back to the value child.
            if (id == R.id.value) id = ((View) view.getParent()).getId();

            // Losing focus clears the id only if no other item has already claimed focus.
            if (hasFocus) focusedId = id;
            else if (focusedId == id) focusedId = -1;
         }
      };

   /**
    * Click listener for handling button-clicks in the panel.
    */
   public View.OnClickListener clickListener =
      new View.OnClickListener()
      {
         @Override
         public
         void onClick(View view)
         {
            switch(view.getId())
            {
               case R.id.reset:
                   // restore the default port
                   ((TextView) ((ViewGroup) findViewById(R.id.port)).findViewById(R.id.value))
                      .setText(String.valueOf(35355));

                   CustomToast.createWithResId(ConnectIPActivity.this,
                      R.string.msgPortReset, Toast.LENGTH_SHORT).show();
                  break;

               case R.id.apply:
                   // Disabled while the request is handled, so repeated clicks cannot start it
                   // twice. Re-enabled below on failure, or in onActivityResult after a search.
                   setActionButtonsEnabled(false);

                   // An empty field fails to parse and leaves -1 with no toast. So do digit
                   // strings too large for an int.
                   String port = ConnectIPActivity.this.getFieldText(R.id.port);
                   int portValue = -1;
                   if (port != null)
                   {
                      try
                      {
                         portValue = Integer.parseInt(port);
                         // Accepted range is 32768..65535 inclusive. Anything outside it shows a
                         // toast and is treated as invalid.
                         if (portValue < 32768 || portValue > 65535)
                         {
                            CustomToast.createWithText(ConnectIPActivity.this,
                               resources.getString(R.string.msgInvPort,
                                                   32768, 65535),
                               Toast.LENGTH_SHORT).show();
                            portValue = -1;
                         }

                      }
                      catch(NumberFormatException ignore) {/* unparseable number */}
                   }

                   boolean attemptConnection = (portValue >= 0);

                   // for players establishing a connection (vs. listening for a connection), verify
                   // the remote host to which a connection will be attempted
                   String address = null;
                   // A listener has no peer address to check; only the port decides.
                   if (attemptConnection && !listening)
                   {
                      address = getFieldText(R.id.connTo);
                      if (address != null)
                      {
                         boolean match;
                         if (addressFamily == SettingsStore.AddressType.IPv6)
                         {
                            match = AddressPatterns.ipv6.matcher(address).matches();

                            // perform steps to ensure abbreviated IPv6 address matches
                            if (!match)
                            {
                               // A full IPv6 address has 8 groups and so 7 colons, and an
                               // abbreviated one has fewer. For example, "fe80::1" has 2.
                               int colonCount = 0;
                               for(int idx = 0; idx < address.length(); ++idx)
                                  if (address.charAt(idx) == ':') ++colonCount;
                               match = (colonCount <= 7 &&
                                        AddressPatterns.ipv6Short.matcher(address).matches());
                            }
                         }
                         else match = AddressPatterns.ipv4.matcher(address).matches();

                         // The format check comes first. An address equal to this device's own
                         // address is also refused, since it would connect to itself. A reason of
                         // 0 means the address is accepted.
                         int reason = (!match? R.string.msgInvRemAddr :
                                       address.equals(localAddress)? R.string.msgHostEqRem : 0);
                         if (reason != 0)
                         {
                            CustomToast.createWithResId(ConnectIPActivity.this,
                               reason, Toast.LENGTH_SHORT).show();
                            address = null;
                         }
                      }

                      // A client proceeds only with an accepted peer address.
                      attemptConnection = (address != null);
                   }

                   if (attemptConnection)
                   {
                      // A listener stores only the port; hostName is set only for a client.
                      ifData.port = portValue;
                      settingsStore.values.put("PT", Integer.valueOf(portValue));

                      if (address != null)
                      {
                         ifData.hostName = address;
                         settingsStore.putHost(addressFamily, address);
                      }

                      settingsStore.save();

                      SignalHelper.sendToast(ConnectIPActivity.this,
                         (listening? R.string.msgStrtListen : R.string.msgStrtConn),
                         Toast.LENGTH_SHORT);
                      Intent intent = new Intent(ConnectIPActivity.this, NegotActivity.class);
                      // IfData travels to NegotActivity as a Serializable extra.
                      intent.putExtra("com.calnozo.calsaren.net.IfData", ifData);
                      // Forwards the extras this activity was started with, such as the
                      // remote-players mask.
                      intent.putExtras(ConnectIPActivity.this.getIntent());
                      startActivity(intent);
                      // This panel closes so that going back from negotiation does not return to
                      // it.
                      finish();
                   }
                   else setActionButtonsEnabled(true);
                  break;

               case R.id.search:
                   setActionButtonsEnabled(false);

                   Intent intent = new Intent(ConnectIPActivity.this, SearchIPActivity.class);
                   intent.putExtra("com.calnozo.calsaren.net.IfData", ifData);
                   SignalHelper.sendToast(ConnectIPActivity.this,
                      R.string.msgIPSearchStart, Toast.LENGTH_SHORT);
                   // The request code 12000 is matched in onActivityResult.
                   startActivityForResult(intent, 12000);
                  break;

            } // end switch
         }
      };

   @Override
   public
   void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      LocaleCompat.adjustScaledDensity(this);

      CalsaRenNet app = (CalsaRenNet) getApplication();
      resources = getResources();

      Intent intent = getIntent();

      broadcastsEnabled = app.hasBkgrMusic;

      int connType = intent.getIntExtra(
         "com.calnozo.calsaren.common.RemotePlayersMaskExtra", 0);
      // Any nonzero mask means this player listens rather than connects.
      listening = (connType != 0);

      settingsStore = app.settings;

      ifData = (ConnectionTarget.IpTarget) intent.getSerializableExtra("com.calnozo.calsaren.net.IfData");
      // The address family follows the type of the local interface address.
      addressFamily = (ifData.address instanceof Inet6Address?
                       SettingsStore.AddressType.IPv6 : SettingsStore.AddressType.IPv4);
      // Both families allow letters, digits, '.', '-' and '_' so host names can be typed. Only
      // IPv6 also allows ':'.
      invalidCharRegex = (addressFamily == SettingsStore.AddressType.IPv6?
                          "[^\\p{L}\\p{N}.:\\-_]" : "[^\\p{L}\\p{N}.\\-_]");

      setContentView(R.layout.conn_ip);

      app.applyBackground(this, R.id.root);
      app.applyStrokeDrawable(this, R.id.content, R.drawable.cntnt_subfrm_bkgr);

      TextView textView = (TextView) findViewById(R.id.title);
      GradientDrawable drawable = (GradientDrawable) ResourceCompat.getDrawableCompat(
         resources, R.drawable.page_ttl_bkgr);
      drawable.setColor(app.strokeColor);
      DrawableUtils.setBackground(textView, drawable);

      String ifcIPX = resources.getString(
         (addressFamily == SettingsStore.AddressType.IPv4? R.string.ifcIPv4 : R.string.ifcIPv6));
      textView.setText(resources.getString(
         (listening? R.string.ttlServer : R.string.ttlClient), ifcIPX));

      localAddress = NetworkInterfaces.getHostAddressWithoutScope(ifData.address);
      textView = (TextView) findViewById(R.id.iface);
      textView.setText(NetworkInterfaces.getInterfaceName(this, ifData));

      if (localAddress != null)
      {
         textView = (TextView) findViewById(R.id.localAddr);
         textView.setText(localAddress);
      }

      ViewGroup viewGroup = (ViewGroup) findViewById(R.id.connTo);
      if (listening) viewGroup.setVisibility(View.GONE);
      else
      {
         TextView labelField = (TextView) viewGroup.findViewById(R.id.label);
         labelField.setText(R.string.lblConnTo);

         String connectTo = null;
         // Restored text takes precedence over the stored host. A placeholder derived from the
         // local address is used only when no host is stored and the local address is non-empty.
         if (savedInstanceState != null)
            connectTo = savedInstanceState.getString("com.calnozo.calsaren.net.ConnectTo");
         else
         {
            connectTo = settingsStore.getHost(addressFamily);
            if (connectTo == null && localAddress != null && localAddress.length() > 0)
               connectTo = deriveDefaultHost();
         }

         connectToEdit = (EditText) viewGroup.findViewById(R.id.value);
         connectToEdit.setOnFocusChangeListener(focusListener);
         // The text is set before the filter watcher is attached, so characters the filter would
         // reject, such as the "??" placeholder, stay in place here.
         connectToEdit.setText(connectTo);
         connectToEdit.addTextChangedListener(connectToFilter = new CharFilterWatcher(invalidCharRegex));
      }

      viewGroup = (ViewGroup) findViewById(R.id.port);
      TextView labelField = (TextView) viewGroup.findViewById(R.id.label);
      labelField.setText(R.string.lblPort);

      EditText valueField = (EditText) viewGroup.findViewById(R.id.value);
      valueField.setOnFocusChangeListener(focusListener);
      String portValue;
      if (savedInstanceState == null)
      {
         // stored port, or the default port when none is stored
         Map<String, Serializable> values = settingsStore.values;
         Serializable stored = (values == null? null : values.get("PT"));
         // 35355 is the same default port that Reset restores.
         portValue = String.valueOf(stored == null? 35355 : ((Integer) stored).intValue());
      }
      else portValue = savedInstanceState.getString("com.calnozo.calsaren.net.Port");
      valueField.setText(portValue);
      valueField.addTextChangedListener(
         new CharFilterWatcher("[^\\p{N}]"));

      viewGroup = (ViewGroup) findViewById(R.id.footer);
      View view = viewGroup.findViewById(R.id.apply);
      view.setOnFocusChangeListener(focusListener);
      view.setOnClickListener(clickListener);

      view = viewGroup.findViewById(R.id.reset);
      view.setOnFocusChangeListener(focusListener);
      view.setOnClickListener(clickListener);

      boolean searching = false;
      viewGroup = (ViewGroup) viewGroup.findViewById(R.id.searchBox);
      if (!listening)
      {
         // search is offered only for interface types that support it
         int typeIndex = NetworkInterfaces.findInterfaceIndex(ifData.name);
         // A negative index means the interface type is unknown, so no search is offered.
         searching = (typeIndex >= 0 && NetworkInterfaces.INTERFACE_FLAGS[typeIndex]);
      }

      if (searching)
      {
         // The search box is made visible only here, for a client on a searchable interface type.
         viewGroup.setVisibility(View.VISIBLE);
         view = viewGroup.findViewById(R.id.search);
         view.setOnFocusChangeListener(focusListener);
         view.setOnClickListener(clickListener);
      }

      if (savedInstanceState != null)
      {
         focusedId = savedInstanceState.getInt("com.calnozo.calsaren.net.FocItem", -1);
         if (focusedId != -1)
         {
            view = findViewById(focusedId);
            // For a field, the saved id is its container, and focus goes to the container's value
            // child. For a button, the id is the button itself.
            if (view != null && view instanceof ViewGroup)
               view = ((ViewGroup) view).findViewById(R.id.value);

            // If the saved item no longer exists, focus is forgotten rather than requested on
            // nothing.
            if (view == null) focusedId = -1;
            else view.requestFocus();
         }
      }
   }

   /**
    * Enables or disables all the action buttons to control dialog-action processing.
    *
    * @param enabled whether to enable/disable the action buttons.
    */
   public
   void setActionButtonsEnabled(boolean enabled)
   {
      final ViewGroup group = (ViewGroup) findViewById(R.id.footer);
      for(int id : buttonIds)
         {
            View view = group.findViewById(id);
            if (view != null) view.setEnabled(enabled);
         } // end for
   }

   @Override
   public
   void attachBaseContext(Context base)
   {
      // The base context is localized to the app's locale before the activity loads any resources.
      Context context = LocaleCompat.createLocalizedContext(
         base, ((CalsaRenNet) base.getApplicationContext()).locale);

      super.attachBaseContext(context);
   }

   /**
    * Returns the text entered into with the given field.
    *
    * @param containerId the identifier of field container whose text to return.
    *
    * @return the text entered into with the given field.
    */
   public final
   String getFieldText(int containerId)
   {
      // Returns null only when the container or its value field is missing. Otherwise it returns
      // the trimmed text, which may be empty.
      String text = null;

      ViewGroup viewGroup = (ViewGroup) findViewById(containerId);
      if (viewGroup == null) return text;

      TextView textView = (TextView)viewGroup.findViewById(R.id.value);
      if (textView == null) return text;

      text = textView.getText().toString().trim();
      return text;
   }

   /**
    * Returns a default value for the peer host, as derived from the local address IP segments.
    *
    * @return a default value for the peer host.
    */
   public final
   String deriveDefaultHost()
   {
      String remoteAddr = (addressFamily == SettingsStore.AddressType.IPv6?
                           localAddress.replaceFirst("([^:]*:){3}[^:]*$", "??") :
                           localAddress.replaceFirst("\\.[^\\.]*$", ".??"));
      return remoteAddr;
   }

   @Override
   public
   void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Always re-enabled, since Search disabled the buttons before starting the search.
      setActionButtonsEnabled(true);

      // Search is offered only to a client, so connectToEdit is set whenever this result arrives.
      if (requestCode == 12000)
      {
         String address = (data == null? null : data.getStringExtra("com.calnozo.calsaren.net.RemoteHost"));
         // No host was returned, so the field falls back to the placeholder derived from the local
         // address.
         if (ResourceCompat.isEmpty(address))
            address = deriveDefaultHost();
         // The filter is paused, so the "??" placeholder is kept as in onCreate.
         connectToFilter.filterRegex = null;
         connectToEdit.setText(address);
         connectToFilter.filterRegex = invalidCharRegex;
      }
   }

   @Override
   public
   void onPause()
   {
      super.onPause();

      // Music is switched off while the panel is not in the foreground, and back on in onResume.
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

   @Override
   public
   void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Saves the container id recorded by focusListener, or -1 if nothing has focus.
      outState.putInt("com.calnozo.calsaren.net.FocItem", focusedId);

      outState.putString("com.calnozo.calsaren.net.Port",
                         getFieldText(R.id.port));
      if (!listening)
         outState.putString("com.calnozo.calsaren.net.ConnectTo",
                            getFieldText(R.id.connTo));
   }

   @Override
   public
   void onStart()
   {
      super.onStart();

      SignalHelper.sendToastBroadcast(this);
   }
}
