/*
 * Runs the chat screen against a Relay: a text that arrived before the screen opened is shown,
 * sending checks and posts a text, an incoming text is bold until clicked, a long click removes a
 * text after confirmation, and the list comes back on the next start.
 */
package com.calnozo.calsaren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.calsaren.core.ChatRulesTest;
import app.calsaren.core.ParsedEvent;

import com.calnozo.calsaren.net.gameserv.Relay;
import com.calnozo.calsaren.net.negfront.Negotiation;
import com.calnozo.calsaren.netlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SndTextActivityTest {
	/** The game starts the chat screen with the relay's messenger, the names and its own seat. */
	static ActivityController<SndTextActivity> open(Relay r) {
		// The relay's messenger goes in the FileName extra; seat 0 is Alice, seat 1 Bob, and the
		// third seat is empty.
		Intent i = new Intent(r.service, SndTextActivity.class)
			.putExtra(Game.COMMON + "FileName", r.handler.getMessenger())
			.putExtra(Game.COMMON + "PlayerName", new String[] {"Alice", "Bob", null})
			.putExtra(Game.COMMON + "RemotePlayersMaskExtra", 0);
		ActivityController<SndTextActivity> c = Robolectric.buildActivity(SndTextActivity.class, i).setup();
		Game.idle();
		return c;
	}

	static void fromBob(Relay r, String text) throws Exception {
		// Source 1 makes the text Bob's; each byte is copied sign-extended, so 0xC3 becomes -61.
		byte[] chat = ChatRulesTest.chat(45, 1, 0, System.currentTimeMillis(), text);
		int[] ints = new int[chat.length];
		for (int i = 0; i < chat.length; i++)
			ints[i] = chat[i];
		r.send(0, ints);
	}

	static TextView row(SndTextActivity a, int position, int id) {
		ListView list = (ListView) a.findViewById(R.id.list);
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void textsComeSendAndStayAcrossStarts() throws Exception {
		Relay r = new Relay(5).start();
		fromBob(r, "before");
		r.toGame(32); // with no chat screen open the text goes to the game
		ActivityController<SndTextActivity> c = open(r);
		SndTextActivity a = c.get();
		// Bob's earlier text is the one row, labelled with his name and coloured mmTxt2, while own
		// texts get mmTxt.
		assertEquals(1, a.adapter.getCount());
		assertEquals("before", row(a, 0, R.id.value).getText().toString());
		assertTrue(row(a, 0, R.id.label).getText().toString().startsWith("Bob "));
		assertEquals(a.getColor(R.color.mmTxt2), row(a, 0, R.id.value).getCurrentTextColor());

		EditText field = (EditText) a.findViewById(R.id.toSend);
		// Text of only spaces counts as empty and is refused with a toast.
		field.setText("   ");
		a.findViewById(R.id.apply).performClick();
		assertEquals(Game.string(R.string.msgEnterTxtSend), Game.toast());
		field.setText("hi Bob");
		a.findViewById(R.id.apply).performClick();
		// Running the looper completes the send; the first packet the relay got parses as a chat
		// from source 0 with the typed text.
		Game.idle();
		assertEquals(Game.string(R.string.msgTxtSent), Game.toast());
		assertEquals(2, a.adapter.getCount());
		assertEquals(a.getColor(R.color.mmTxt), row(a, 1, R.id.value).getCurrentTextColor());
		ParsedEvent sent = ParsedEvent.parse(r.packet(0));
		assertEquals("hi Bob", sent.message);
		assertEquals(0, sent.source);

		fromBob(r, "hi Alice");
		// Waits, with a limit of 10000, until Bob's second text adds a third row; it comes with a
		// toast naming him.
		Negotiation.until("Bob's text", 10000, () -> a.adapter.getCount() == 3);
		assertEquals(Game.string(R.string.msgTextMsgNonEmbed, "Bob"), Game.toast());
		// A new text is bold until its row is clicked.
		assertSame(Typeface.DEFAULT_BOLD, row(a, 2, R.id.value).getTypeface());
		ListView list = (ListView) a.findViewById(R.id.list);
		list.performItemClick(null, 2, 2);
		assertSame(Typeface.DEFAULT, row(a, 2, R.id.value).getTypeface());

		// A long click on row 0 asks to remove Bob's first text; confirming drops it, leaving 2
		// rows.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("Remove the text from Bob"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertEquals(Game.string(R.string.msgTextRemoved), Game.toast());
		assertEquals(2, a.adapter.getCount());

		// Stopping hands the list back; the next start shows it again.
		c.pause().stop().destroy();
		Game.idle();
		// The reopened screen shows the same 2 rows, with "hi Bob" now first since "before" was
		// removed.
		SndTextActivity again = open(r).get();
		assertEquals(2, again.adapter.getCount());
		assertEquals("hi Bob", row(again, 0, R.id.value).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.list).getVisibility());
	}
}
