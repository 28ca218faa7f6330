/*
 * Handles the Yes button of the remove-text dialog. It deletes the row at the position captured
 * when the dialog was built, shows a short "removed" toast and redraws the list.
 */
package com.calnozo.calsaren.net;

import android.content.DialogInterface;
import android.widget.Toast;

import app.calsaren.core.ParsedEvent;
import app.toast.CustomToast;

import com.calnozo.calsaren.netlight.R;

import java.util.List;

public class RemoveItemListener implements DialogInterface.OnClickListener {
	public final SndTextActivity.ItemAdapter adapter;
	public final int position;
	public RemoveItemListener(SndTextActivity.ItemAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}
	public void onClick(DialogInterface dialog, int which) {
		List<ParsedEvent> items = adapter.items;
		items.remove(position);
		CustomToast.createWithResId(adapter.activity,
			R.string.msgTextRemoved, Toast.LENGTH_SHORT).show();
		adapter.notifyDataSetChanged();
	}
}
