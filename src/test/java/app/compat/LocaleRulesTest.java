/*
 * Checks that createLocalizedContext yields a context whose resources use the given locale while
 * the base keeps its own, and that getLocalizedResources changes a context's own Resources in
 * place.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's locale reaches the screens' resources; android.R.string.cancel has translations. */
@RunWith(RobolectricTestRunner.class)
public class LocaleRulesTest {
	@Test
	public void aLocalizedContextSpeaksTheLocaleAndLeavesItsBaseAsItWas() {
		Activity base = Robolectric.buildActivity(Activity.class).create().get();
		Context german = LocaleCompat.createLocalizedContext(base, Locale.GERMAN);
		assertEquals(Locale.GERMAN, LocaleCompat.getResourcesLocale(german.getResources()));
		assertEquals("Abbrechen", german.getString(android.R.string.cancel));
		// The base still reports US, and asking for the locale it already has returns the base
		// itself.
		assertEquals(Locale.US, LocaleCompat.getResourcesLocale(base.getResources()));
		assertSame(base, LocaleCompat.createLocalizedContext(base, Locale.US));
	}

	@Test
	public void localizedResourcesAreTheContextsOwnUpdatedInPlace() {
		Activity screen = Robolectric.buildActivity(Activity.class).create().get();
		// The same Resources object comes back, and the screen's own getString now gives the
		// French text.
		assertSame(screen.getResources(), LocaleCompat.getLocalizedResources(screen, Locale.FRENCH));
		assertEquals("Annuler", screen.getString(android.R.string.cancel));
	}
}
