/*
 * Starts the app from the splash screen, goes through the tutorial, checks that each home tab
 * shows entries from the sample library, then launches the splash again and expects it to go
 * straight to the home screen.
 */
package cz.dalvenex.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.activities.SplashScreen;
import cz.dalvenex.core.host.Phone;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherReachesHomeThroughTutorialThenDirectly() {
		Phone phone = new Phone();
		Launch.throughTutorial(phone);
		String playlists = Launch.tab(phone, 0);
		// Tab 0 must show a playlist and the tab strip's titles; the screen text is the failure
		// message.
		assertTrue(playlists, playlists.contains("Workout") && playlists.contains("Artists"));
		assertTrue(Launch.tab(phone, 1).contains("Pulse Unit"));
		assertTrue(Launch.tab(phone, 2).contains("Morning"));
		assertTrue(Launch.tab(phone, 3).contains("Electronic"));

		// The second launch comes after the tutorial was finished, so it must skip it.
		phone.launch(SplashScreen.class);
		phone.pass(Duration.ofSeconds(2));
		assertTrue(phone.top() instanceof HomeScreen);
	}
}
