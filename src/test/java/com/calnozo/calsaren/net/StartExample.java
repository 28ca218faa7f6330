/*
 * Builds the network choice screen under Robolectric with the extras a game passes, lets the main
 * looper run, and prints the version, licence, message, each network row and the player value.
 * Nothing is asserted, so the output has to be read by eye.
 */
package com.calnozo.calsaren.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.calsaren.netlight.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part: starts the network choice screen with the game's extras and prints what
 * it shows. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		// Intent lookups match these key strings exactly, so a mistyped key leaves that extra
		// absent and the screen gets the getter's default value with no error raised.
		Intent intent = new Intent()
			.putExtra("com.calnozo.calsaren.common.Locale", Locale.ENGLISH)
			.putExtra("com.calnozo.calsaren.common.PlayerName0", "Alice")
			.putExtra("com.calnozo.calsaren.common.RemotePlayersMaskExtra", 0)
			.putExtra("com.calnozo.calsaren.common.LcsType", 0)
			.putExtra("com.calnozo.calsaren.common.HasBkgrMusic", false)
			.putExtra("com.calnozo.calsaren.common.BkgrColor", Color.rgb(40, 90, 160))
			.putExtra("com.calnozo.calsaren.common.BkgrTileMode", Shader.TileMode.REPEAT)
			.putExtra("com.calnozo.calsaren.common.PlayerAppVers", 30);
		// setup() takes the activity through create, start and resume before the views are read.
		NetChoiceActivity screen = Robolectric.buildActivity(NetChoiceActivity.class, intent).setup().get();
		// Work posted to the main looper runs only when the looper is idled, so texts read before
		// this call could still be unset.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("version: " + text(screen, R.id.version));
		System.out.println("licence: " + text(screen, R.id.lictype));
		System.out.println("message: " + text(screen, R.id.message));
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The row count comes from the ListView's adapter, while the row text and the selected
		// position come from the fields of screen.adapter, which this package can reach.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("network: " + screen.adapter.describe(screen.adapter.items.get(i))
				+ (i == screen.adapter.selected ? "  (selected)" : ""));
		System.out.println("player:  " + text(screen, R.id.value));
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	static CharSequence text(NetChoiceActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
