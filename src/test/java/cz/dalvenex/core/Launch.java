package cz.dalvenex.core;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.activities.SplashScreen;
import cz.dalvenex.core.fragments.HomeFragment;
import cz.dalvenex.core.host.Phone;

/**
 * The start command (mvn -q test -Dtest=Launch): starts the app from its launcher on the phone
 * stand-in with the sample library, goes through the tutorial as a user does, prints what the home
 * screen shows on each tab and photographs it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	static final String[] TABS = {"Playlists", "Artists", "Albums", "Genres"};

	/** From the launcher through the splash and the tutorial's two buttons to the home screen. */
	static HomeScreen throughTutorial(Phone phone) {
		phone.launch(SplashScreen.class);
		phone.pass(Duration.ofSeconds(2));
		phone.top().findViewById(R.id.show_tutorial_button).performClick();
		phone.settle();
		((ViewPager) phone.top().findViewById(R.id.pager)).setCurrentItem(3);
		phone.settle();
		phone.top().findViewById(R.id.start_app_button).performClick();
		phone.settle();
		return (HomeScreen) phone.top();
	}

	/** Shows a tab of the home screen and returns what the screen shows. */
	static String tab(Phone phone, int tab) {
		HomeFragment.newInstance().selectTab(tab);
		phone.pass(Duration.ofSeconds(1));
		return phone.screenText();
	}

	@Test
	public void run() throws Exception {
		Phone phone = new Phone();
		throughTutorial(phone);
		for (int t = 0; t < TABS.length; t++) {
			System.out.println("== Home screen, " + TABS[t] + " ==\n" + tab(phone, t));
		}
		tab(phone, 0);
		phone.photograph(new File("target/home.png"));
		System.out.println("Screen written to target/home.png");
	}
}
