/*
 * Robolectric tests that drive the home screen through its left sliding menu and the Back key,
 * plus static helpers that LibraryTest also uses. home() marks the tutorial as seen, launches
 * HomeScreen and returns it as the top activity. shown() reads whichever fragment sits in the
 * homeFragment container. menu() opens the menu with the bar button, and pick() then taps a row by
 * its flat position after asserting that the menu is open. Every action is followed by
 * phone.settle(), so the next lookup sees the result.
 */
package cz.dalvenex.core.activities;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cz.dalvenex.core.R;
import cz.dalvenex.core.fragments.AboutFragment;
import cz.dalvenex.core.fragments.EditPlaylistFragment;
import cz.dalvenex.core.fragments.EvolutionFragment;
import cz.dalvenex.core.fragments.GamesFragment;
import cz.dalvenex.core.fragments.HomeFragment;
import cz.dalvenex.core.fragments.SearchFragment;
import cz.dalvenex.core.fragments.StatisticsFragment;
import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/** A phone on the home screen, the tutorial already seen. */
	public static HomeScreen home(Phone phone) {
		// The flag has to be stored before the launch for the new activity to see it.
		Preferences.getInstance(phone.app).putBoolean("tutorial_end", true);
		phone.launch(HomeScreen.class);
		// Lets a second of phone time pass before the top activity is read and cast.
		phone.pass(Duration.ofSeconds(1));
		return (HomeScreen) phone.top();
	}

	public static Fragment shown(Phone phone) {
		// The cast assumes HomeScreen is on top; with any other activity on top this throws
		// ClassCastException.
		return ((HomeScreen) phone.top()).getSupportFragmentManager().findFragmentById(R.id.homeFragment);
	}

	/** Opens the left menu from the home bar and taps its entry at flat position pos. */
	public static void menu(Phone phone, int pos) {
		phone.top().findViewById(R.id.menu_button).performClick();
		phone.settle();
		pick(phone, pos);
	}

	/** Taps the entry at flat position pos of the open left menu. */
	static void pick(Phone phone, int pos) {
		// Failing here when the menu is closed keeps the test from tapping rows that are hidden.
		assertTrue(((HomeScreen) phone.top()).slidingMenu.isMenuShowing());
		ExpandableListView l = (ExpandableListView) phone.top().findViewById(R.id.sliding_left_menu_list);
		// pos serves both as the child index and as the flat position, which assumes the rows are
		// laid out from child 0 with no scrolling; the row id passed is 0.
		l.performItemClick(l.getChildAt(pos), pos, 0);
		phone.settle();
	}

	@Test
	public void leftMenuOpensEachScreen() {
		Phone phone = new Phone();
		HomeScreen h = home(phone);
		// The menu's rows: a header, Search, Home, Games, Statistics, Evolution, a header, the four tabs, a separator, About.
		Class<?>[] screens = {null, SearchFragment.class, HomeFragment.class, GamesFragment.class, StatisticsFragment.class,
				EvolutionFragment.class, null, HomeFragment.class, HomeFragment.class, HomeFragment.class, HomeFragment.class, null, AboutFragment.class};
		// Null rows are headers or the separator and are skipped; every other row is tapped from a
		// freshly opened menu.
		for (int pos = 0; pos < screens.length; pos++) {
			if (screens[pos] != null) {
				menu(phone, pos);
				// Tapping an entry must also close the menu.
				assertFalse(h.slidingMenu.isMenuShowing());
				assertEquals(screens[pos], shown(phone).getClass());
				// Rows 7 to 10 are the tabs and select pager page pos - 7, so row 9 gives page 2.
				// Those rows and Home (row 2) stay on HomeFragment, so they need no Back. Every
				// other screen is left with Back, so the next menu tap starts from home.
				if (pos >= 7 && pos <= 10) {
					assertEquals(pos - 7, ((ViewPager) h.findViewById(R.id.pager)).getCurrentItem());
				} else if (pos != 2) {
					back(phone);
				}
			}
		}
	}

	static void back(Phone phone) {
		phone.top().onBackPressed();
		phone.settle();
	}

	@Test
	public void backReturnsThroughScreensThenLeaves() {
		Phone phone = new Phone();
		HomeScreen h = home(phone);
		// Search comes from the bar button; Statistics (row 4) is picked after opening the menu
		// through showLeftMenu(), so both routes into the menu are covered.
		menu(phone, 1);
		h.showLeftMenu();
		pick(phone, 4);
		// Back unwinds in reverse order: Statistics to Search, then to Home.
		back(phone);
		assertTrue(shown(phone) instanceof SearchFragment);
		back(phone);
		assertTrue(shown(phone) instanceof HomeFragment);
		// With the menu open, Back must close the menu and leave the home screen in place.
		h.findViewById(R.id.menu_button).performClick();
		back(phone);
		assertFalse(h.slidingMenu.isMenuShowing());
		// The editor opened from home goes back home; one opened from a playlist, whose playlist
		// it deletes, goes home, and Back there leaves.
		AdapterView<?> g = (AdapterView<?>) h.findViewById(R.id.custom_playlist);
		// Long-press on the first user playlist; dialog item 1 opens the editor.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		phone.settle();
		assertTrue(shown(phone) instanceof EditPlaylistFragment);
		back(phone);
		assertTrue(shown(phone) instanceof HomeFragment);
		g = (AdapterView<?>) h.findViewById(R.id.custom_playlist);
		// The second route is tap the playlist, press Edit, press Remove and confirm. After that
		// HomeFragment is shown and one more Back finishes the activity, leaving no top activity.
		g.performItemClick(g.getChildAt(0), 0, 0);
		phone.settle();
		h.findViewById(R.id.edit_button).performClick();
		phone.settle();
		h.findViewById(R.id.playlist_remove_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertTrue(shown(phone) instanceof HomeFragment);
		back(phone);
		assertEquals(null, phone.top());
	}
}
