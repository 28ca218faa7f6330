/*
 * Chat screen that shows timestamped text events exchanged with a service through two Messengers.
 * The service Messenger comes from the launching intent, and the reply Messenger wraps a
 * main-looper handler. Once the views exist, onPostCreate sends code 30 to ask for the history.
 * The handler accepts 31, which replaces the whole list, and 32, which appends one event. The send
 * button posts the trimmed text as 33, and onStop hands the current list back as 39. A tap marks a
 * row read, and a long press asks whether to remove it.
 */
package com.calnozo.calsaren.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.DrawableUtils;
import app.compat.LocaleCompat;
import app.compat.ResourceCompat;
import app.calsaren.core.ParsedEvent;
import app.calsaren.ui.IntentActions;
import app.signal.SignalHelper;
import app.toast.CustomToast;

import com.calnozo.calsaren.netlight.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SndTextActivity extends Activity {
	
	/**
	 * Palette is rotated per player: the local player's source lands on entry 0, and the others
	 * follow in order, wrapping around.
	 */
	public static final int[] textColorIds = {
		R.color.mmTxt,
		R.color.mmTxt2,
		R.color.mmTxt3
	};
	
	public static final int paletteSize = textColorIds.length;
	
	/**
	 * Created in onCreate and kept across orientation rebuilds; setupViews only reattaches it to
	 * the new ListView.
	 */
	public ItemAdapter adapter;
	public EditText sendField;
	public Messenger serviceMessenger;
	public Messenger replyMessenger;
	public Handler handler;
	
	public Locale locale;
	public boolean isPortrait;
	public Resources resources;
	public int[] textColors;
	public int bkgrColor;
	public boolean hasBkgrMusic;
	
	/**
	 * Row source for the list; items stays null until the first history message, so getCount
	 * reports 0 before then.
	 */
	public class ItemAdapter extends BaseAdapter {
		
		public List<ParsedEvent> items = null;
		public final SndTextActivity activity = SndTextActivity.this;
		public final String[] labels;
		public final LayoutInflater inflater;
		public final int localPlayerIndex;
		
		public ItemAdapter(String[] labels, int localPlayerIndex) {
			this.inflater = getLayoutInflater();
			this.labels = labels;
			this.localPlayerIndex = localPlayerIndex;
		}
		
		public int getCount() {
			return items == null? 0 : items.size();
		}
		
		public Object getItem(int position) {
			return items == null? null : items.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			
			if (items == null) { return null; }
			
			if (view == null) {
				view = inflater.inflate(R.layout.sndtext_item, parent, false);
			}
			
			ParsedEvent ievent = items.get(position);
			int index = ievent.source;
			
			TextView label = (TextView) view.findViewById(R.id.label);
			// The label is the sender's name from labels, indexed directly by the event's source,
			// followed by its formatted time.
			label.setText(labels[index]+" "+
				SignalHelper.formatTime(SndTextActivity.this, ievent.timestamp));
			TextView value = (TextView) view.findViewById(R.id.value);
			value.setText(ievent.message);
			// Offsetting by localPlayerIndex and adding paletteSize once when negative gives the
			// colour. For example, with local index 2, source 0 gives -2+3=1 and source 2 gives 0.
			// This stays in range when both values lie in 0..paletteSize-1.
			index -= localPlayerIndex;
			value.setTextColor(textColors[index < 0? index+paletteSize : index]);
			// Unread events are drawn bold until tapped.
			value.setTypeface(ievent.unread? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			
			return view;
		}
	}
	
	/**
	 * Bound to the main looper, so service replies update views on the UI thread. Once the
	 * activity is finishing, messages are dropped.
	 */
	public static class ActivityHandler extends Handler {
		
		public SndTextActivity activity;
		
		public ActivityHandler(SndTextActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}
		
		@SuppressWarnings("unchecked")
		public void handleMessage(Message message) {
			
			if (activity.isFinishing()) { return; }
			
			String toastMsg = null;
			
			switch (message.what) {
				
			// Full history: the old list is cleared and replaced by a fresh ArrayList copy, which
			// the adapter can then add to and remove from.
			case 31:
				List<ParsedEvent> history = (List<ParsedEvent>)
					SignalHelper.getWrappedSerializable(message);
				if (activity.adapter.items != null) {
					activity.adapter.items.clear();
				}
				activity.adapter.items = new ArrayList<ParsedEvent>(history);
				activity.adapter.notifyDataSetChanged();
				break;
			
			// A single new event is appended only once a history list exists. The toast below
			// still fires before the history arrives.
			case 32:
				ParsedEvent ievent = (ParsedEvent)
					SignalHelper.getWrappedSerializable(message);
				List<ParsedEvent> items = activity.adapter.items;
				if (items != null) {
					items.add(ievent);
					activity.adapter.notifyDataSetChanged();
				}
				// Same wrap as in getView; result 0 is the local player's own message, which gets
				// no toast.
				int index = ievent.source - activity.adapter.localPlayerIndex;
				index = index < 0? index+paletteSize : index;
				if (index != 0 /* local player */) {
					toastMsg = activity.adapter.labels[ievent.source];
				}
				break;
			
			default:
				// Unknown codes return here, so neither a toast nor a scroll is scheduled.
				return;
			}
			
			if (toastMsg != null) {
				String msg = activity.resources.getString(
				R.string.msgTextMsgNonEmbed, toastMsg);
				CustomToast.createWithText(activity, msg, Toast.LENGTH_SHORT).show();
			}
			
			// Scrolls to the last row 500 ms after the list change.
			activity.handler.postDelayed(activity.scrollToEnd, 500);
		}
	}
	
	/**
	 * Selects the last row; for an empty list this is setSelection(-1).
	 */
	public final Runnable scrollToEnd = new Runnable() {
		public void run() {
			ListView listView = (ListView) findViewById(R.id.list);
			listView.setSelection(listView.getAdapter().getCount()-1);
		}
	};
	
	/**
	 * The button is disabled while the click is handled. Blank or whitespace-only text just
	 * refocuses the field and shows a prompt toast; otherwise the field is cleared and the text is
	 * sent as code 33.
	 */
	public View.OnClickListener sendClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			v.setEnabled(false);
			
			String txt = sendField.getText().toString().trim();
			int message;
			if (txt.length() > 0) {
				sendField.setText("");
				sendMessage(33, txt);
				message = R.string.msgTxtSent;
			} else {
				sendField.requestFocus();
				message = R.string.msgEnterTxtSend;
			}
			
			CustomToast.createWithResId(
				SndTextActivity.this, message, Toast.LENGTH_SHORT).show();
			
			v.setEnabled(true);
		}
	};
	
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent,
			View view, int position, long id) {
			// Marks the tapped event read, and the redraw turns it back to the normal typeface.
			adapter.items.get(position).unread = false;
			adapter.notifyDataSetChanged();
		}
	};
	
	public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		// Builds a Yes/No confirmation naming the sender and time. Returning true consumes the
		// long press.
		public boolean onItemLongClick(AdapterView<?> parent,
			View view, int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SndTextActivity.this);
			builder.setTitle(null);
			ParsedEvent ievent = adapter.items.get(position);
			String msg = resources.getString(R.string.prptRemoveText,
				adapter.labels[ievent.source],
				SignalHelper.formatTime(SndTextActivity.this, ievent.timestamp));
			builder.setMessage(msg);
			// The row position is fixed now; RemoveItemListener deletes whatever sits at that
			// index when Yes is pressed.
			builder.setPositiveButton(R.string.yes, new RemoveItemListener(adapter, position));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
			return true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		CalsaRenNet app = (CalsaRenNet) getApplication();
		Intent intent = getIntent();
		
		locale = (Locale) intent.getSerializableExtra("com.calnozo.calsaren.common.Locale");
		// The locale is also stored on the application, where other screens read it.
		app.locale = locale;
		LocaleCompat.adjustScaledDensity(this);
		resources = LocaleCompat.getLocalizedResources(this, locale);
		isPortrait = LocaleCompat.isResourcesPortrait(resources);
		
		// Colours are resolved once from the localized resources, in the same order as
		// textColorIds.
		textColors = new int[paletteSize];
		for (int i = 0; i < paletteSize; i++) {
			textColors[i] = ResourceCompat.getColorCompat(resources, textColorIds[i]);
		}
		
		// app.hasBkgrMusic carries the music flag on to later screens such as ConnectBTActivity.
		hasBkgrMusic = app.hasBkgrMusic = intent.getBooleanExtra("com.calnozo.calsaren.common.HasBkgrMusic", false);
		
		Bitmap backgroundBitmap = (Bitmap) intent.getParcelableExtra("com.calnozo.calsaren.common.BkgrBitmap");
		Shader.TileMode backgroundTileMode = (Shader.TileMode) intent.getSerializableExtra("com.calnozo.calsaren.common.BkgrTileMode");
		bkgrColor = intent.getIntExtra("com.calnozo.calsaren.common.BkgrColor", Color.WHITE);
		app.setBackground(backgroundBitmap, backgroundTileMode, bkgrColor);
		
		String[] playerNames = intent.getStringArrayExtra("com.calnozo.calsaren.common.PlayerName");
		int localPlayerIndex = intent.getIntExtra("com.calnozo.calsaren.common.RemotePlayersMaskExtra", 0);
		// Every sendMessage call is delivered through this Messenger.
		serviceMessenger = (Messenger) intent.getParcelableExtra("com.calnozo.calsaren.common.FileName");
		
		setContentView(R.layout.sndtext);
		// Must exist before setupViews, which attaches it to the list.
		adapter = new ItemAdapter(playerNames, localPlayerIndex);
		setupViews(app);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
		
		// The handler and reply Messenger are created only here. Code 30 therefore goes out with a
		// valid replyTo, so the history reply reaches ActivityHandler.
		handler = new ActivityHandler(this);
		replyMessenger = new Messenger(handler);
		sendMessage(30, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (hasBkgrMusic) {
			sendBroadcast(IntentActions.musicOffIntent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (hasBkgrMusic) {
			sendBroadcast(IntentActions.musicOnIntent);
		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Returns the possibly edited list as code 39. If no history ever arrived, items is null
		// and the message carries no payload.
		sendMessage(39, (Serializable) adapter.items);
		
		CalsaRenNet app = ((CalsaRenNet) getApplication());
		app.backgroundDrawable = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SignalHelper.sendToastBroadcast(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// The draft text is captured first, because the layout may be re-inflated below and
		// restored into the new field.
		Editable text = sendField.getText();
		
		super.onConfigurationChanged(newConfig);
		
		CalsaRenNet app = (CalsaRenNet) getApplication();
		
		LocaleCompat.adjustScaledDensity(this);
		
		resources = LocaleCompat.getLocalizedResources(this, locale);
		
		boolean isCurrentPortrait =
			newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		
		// Only an orientation flip rebuilds the layout. Other changes just refresh the localized
		// resources.
		if (isCurrentPortrait != isPortrait) {
			
			app.applyBackground(this, R.id.root);
			isPortrait = isCurrentPortrait;
			setContentView(R.layout.sndtext);
			setupViews(app);
			sendField.setText(text);
		}
	}
	
	/**
	 * Wires the current layout's views; it runs from onCreate and after each orientation rebuild.
	 */
	public final void setupViews(CalsaRenNet app) {
		
		app.applyBackground(this, R.id.root);
		app.applyStrokeDrawable(this, R.id.toSend, R.drawable.cntnt_frm_bkgr);
		app.applyStrokeDrawable(this, R.id.list, R.drawable.cntnt_frm_bkgr);
		
		sendField = (EditText) findViewById(R.id.toSend);
		
		ListView listView = (ListView) findViewById(R.id.list);
		// divider is the background color darkened to 75% brightness
		float[] hsv = DrawableUtils.hsvBuffer;
		// hsvBuffer is a shared scratch array, and its contents are overwritten here.
		Color.colorToHSV(bkgrColor, hsv);
		hsv[2] *= 0.75f;
		int dividerColor = Color.HSVToColor(hsv);
		listView.setDivider(new ColorDrawable(dividerColor));
		listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.sndTextDivHei));
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		
		View okButton = findViewById(R.id.apply);
		okButton.setOnClickListener(sendClickListener);
	}
	
	/**
	 * A String payload uses setWrappedString, another Serializable uses setWrappedSerializable,
	 * and null sends only the code. If the send throws RemoteException, the screen closes.
	 */
	public void sendMessage(int what, Serializable object) {
		
		Message message = Message.obtain(null, what);
		if (object != null) {
			if (object instanceof String) {
				SignalHelper.setWrappedString(message, (String) object);
			} else {
				SignalHelper.setWrappedSerializable(message, object);
			}
		}
		// Every request carries the reply Messenger, so the service can answer to ActivityHandler.
		message.replyTo = replyMessenger;
		
		try {
			serviceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
			finish();
		}
	}
}
