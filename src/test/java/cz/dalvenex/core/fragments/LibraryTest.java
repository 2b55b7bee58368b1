package cz.dalvenex.core.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.CurrentSongActivity;
import cz.dalvenex.core.activities.GameActivity;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.activities.HomeScreenTest;
import cz.dalvenex.core.database.dao.LastPlayedDao;
import cz.dalvenex.core.evolution.Evolution;
import cz.dalvenex.core.database.dao.MostPlayedDao;
import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	Phone phone = new Phone();

	/** A view of the screen: on the home screen, of the fragment shown (the bottom panel has the same ids). */
	android.view.View find(int id) {
		return phone.top() instanceof HomeScreen ? HomeScreenTest.shown(phone).getView().findViewById(id) : phone.top().findViewById(id);
	}

	void tap(int id) {
		find(id).performClick();
		phone.settle();
	}

	void row(int id, int i, boolean longPress) {
		row((AdapterView<?>) find(id), i, longPress);
	}

	/** Taps (or long-presses) row i of a list or grid. */
	void row(AdapterView<?> l, int i, boolean longPress) {
		if (longPress) {
			l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), i, l.getItemIdAtPosition(i));
		} else {
			l.performItemClick(l.getChildAt(i), i, l.getItemIdAtPosition(i));
		}
		phone.settle();
	}

	/** The list of a tab (support-v4 wraps a fragment's view). */
	AdapterView<?> list(AbstractTabFragment f) {
		return (AdapterView<?>) ((android.view.ViewGroup) f.getView()).getChildAt(0);
	}

	AdapterView<?> view(int id) {
		return (AdapterView<?>) find(id);
	}

	/** What a tap tells the Player, taken before the phone hands it on. */
	Intent command(Runnable tap) {
		tap.run();
		Intent i = shadowOf(phone.app).peekNextStartedService();
		phone.settle();
		return i;
	}

	/** Waits until the rows of list id show the ticks given as 1 (ticked) and 0; icon gives the tick's view in a row (0: the row). */
	void ticks(int id, int icon, String expected) {
		String t = "";
		for (int k = 0; k < 50 && !t.equals(expected); k++) {
			phone.settle();
			t = "";
			AdapterView<?> l = view(id);
			for (int i = 0; i < l.getChildCount(); i++) {
				android.view.View v = icon == 0 ? l.getChildAt(i) : l.getChildAt(i).findViewById(icon);
				android.graphics.drawable.Drawable d = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getCompoundDrawables()[0]
						: ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground();
				t += shadowOf(d).getCreatedFromResId() == R.drawable.checked ? "1" : "0";
			}
		}
		assertEquals(expected, t);
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void item(int i) {
		shadowOf(dialog()).clickOnItem(i);
		phone.settle();
	}

	void yes() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle();
	}

	/** Types a name into the open name dialog and presses its positive button. */
	void name(String s) {
		((EditText) shadowOf(dialog()).getView()).setText(s);
		yes();
	}

	String text(int id) {
		return ((android.widget.TextView) find(id)).getText().toString();
	}

	String screen() {
		return phone.screenText();
	}

	/** Lets the phone run until the screen does (or no longer does) show s: loaders work on background threads. */
	void see(String s, boolean shown) {
		for (int i = 0; i < 50 && screen().contains(s) != shown; i++) {
			phone.settle();
		}
		assertEquals(screen(), shown, screen().contains(s));
	}

	void count(int id, int n) {
		AdapterView<?> l = (AdapterView<?>) find(id);
		for (int i = 0; i < 50 && l.getCount() != n; i++) {
			phone.settle();
		}
		assertEquals(n, l.getCount());
	}

	void back() {
		phone.top().onBackPressed();
		phone.settle();
	}

	@Test
	public void playlistsTab() {
		new MostPlayedDao(phone.app).updatePlayed(3);
		new LastPlayedDao(phone.app).updatePlayed(3);
		AudioProvider.getInstance().addSongToPlaylist(2, AudioProvider.getInstance().getFavouritesId());
		HomeScreenTest.home(phone);
		int[] tiles = {R.id.all_playlist_image, R.id.favourite_image, R.id.most_played_image, R.id.last_played, R.id.recently_added};
		String[] titles = {"All songs", "Favourites", "Most played", "Last played", "Recently added"};
		int[] counts = {3, 1, 1, 1, 3};
		for (int t = 0; t < tiles.length; t++) {
			tap(tiles[t]);
			assertEquals(titles[t], text(R.id.playlist_title));
			count(R.id.songs_list, counts[t]);
			back();
		}
		ImageView cover = (ImageView) find(R.id.cover_image);
		assertEquals(96, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		tap(R.id.create_playlist_button);
		for (String bad : new String[] {"", "favourites", "workout"}) {
			name(bad);
			assertEquals(phone.app.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		name("Road trip");
		assertTrue(HomeScreenTest.shown(phone) instanceof EditPlaylistFragment);
		assertEquals("Road trip", text(R.id.playlist_title));
		tap(R.id.add_songs_to_playlsit);
		assertEquals("Road trip", text(R.id.playlist_title));
		back();
		see("Road trip", true);
		// Workout: play, add songs, rename, clear, remove
		row(R.id.custom_playlist, 1, true);
		item(0);
		assertEquals(1, Queue.getInstance().getPlaylist().id);
		row(R.id.custom_playlist, 1, true);
		item(1);
		assertEquals("Workout", text(R.id.playlist_title));
		tap(R.id.add_songs_to_playlsit);
		back();
		row(R.id.custom_playlist, 1, true);
		item(2);
		name("gym");
		see("Gym", true);
		row(R.id.custom_playlist, 1, true);
		item(3);
		assertTrue(AudioProvider.getInstance().isSongInPlaylist(3, 1));
		yes();
		assertFalse(AudioProvider.getInstance().isSongInPlaylist(3, 1));
		row(R.id.custom_playlist, 1, true);
		item(4);
		see("Gym", true);
		yes();
		see("Gym", false);
		find(R.id.all_playlist_image).performLongClick();
		item(0);
		assertEquals(-1, Queue.getInstance().getPlaylist().id);
	}

	@Test
	public void categoryTabs() {
		new MostPlayedDao(phone.app).updatePlayed(3);
		HomeScreenTest.home(phone);
		AbstractTabFragment[] tabs = {HomeGenresFragment.newInstance(), HomeArtistsFragment.newInstance(), HomeAlbumsFragment.newInstance()};
		int[] tab = {3, 1, 2};
		String[] lists = {"Ambient\nSongs 1\nElectronic\nSongs 2", "Pulse Unit\nSongs 1\nTone Trio\nSongs 2", "Morning\nTone Trio\nSongs 2\nNight\nPulse Unit\nSongs 1"};
		String[] second = {"Electronic", "Tone Trio", "Night"};
		int[] counts = {2, 2, 1}, firstIds = {1, 3, 1}, deleted = {1, 3, 2};
		for (int t = 0; t < 3; t++) {
			HomeFragment.newInstance().selectTab(tab[t]);
			see(lists[t], true);
			row(list(tabs[t]), 1, false);
			assertEquals(second[t], text(R.id.playlist_title));
			count(R.id.songs_list, counts[t]);
			back();
			row(list(tabs[t]), 0, true);
			item(0);
			assertEquals(-4 - tab[t], Queue.getInstance().getPlaylist().id);
			assertEquals(firstIds[t], Queue.getInstance().getPlaylist().extraId);
		}
		for (int t = 0; t < 3; t++) {
			HomeFragment.newInstance().selectTab(tab[t]);
			phone.settle();
			row(list(tabs[t]), 0, true);
			item(1);
			assertEquals(null, AudioProvider.getInstance().getSong(deleted[t]));
		}
		assertEquals(0, new MostPlayedDao(phone.app).getSongs().getCount());
		see("Morning", false);
	}

	@Test
	public void playlistSongs() {
		HomeScreenTest.home(phone);
		tap(R.id.all_playlist_image);
		assertEquals(null, find(R.id.edit_button));
		count(R.id.songs_list, 3);
		row(R.id.songs_list, 0, true);
		assertEquals(3, shadowOf(dialog()).getItems().length);
		back();
		see("Workout", true);
		row(R.id.custom_playlist, 0, false);
		assertEquals("Workout", text(R.id.playlist_title));
		see("Daybreak\nTone Trio\nMidnight Run\nPulse Unit", true);
		assertTrue(find(R.id.edit_button).isShown());
		Intent i = command(() -> find(R.id.shuffle_all_button).performClick());
		assertEquals("play_shuffle", i.getStringExtra("command"));
		assertEquals(1, i.getIntExtra("playlist_id", 0));
		row(R.id.songs_list, 0, true);
		shadowOf(dialog()).clickOnItem(0);
		i = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("song_id", 0));
		row(R.id.songs_list, 0, true);
		item(1);
		assertTrue(HomeScreenTest.shown(phone) instanceof SongAddToFragment);
		back();
		count(R.id.songs_list, 2);
		row(R.id.songs_list, 0, true);
		item(2);
		yes();
		count(R.id.songs_list, 1);
		assertTrue(AudioProvider.getInstance().getSong(2) != null);
		row(R.id.songs_list, 0, true);
		item(3);
		yes();
		count(R.id.songs_list, 0);
		assertEquals(null, AudioProvider.getInstance().getSong(3));
		back();
		tap(R.id.all_playlist_image);
		count(R.id.songs_list, 2);
		final AdapterView<?> l = view(R.id.songs_list);
		i = command(() -> l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0)));
		assertEquals("play", i.getStringExtra("command"));
		assertEquals(-1, i.getIntExtra("playlist_id", 0));
		assertEquals(2, i.getIntExtra("song_id", 0));
		assertTrue(phone.top() instanceof CurrentSongActivity);
	}

	@Test
	public void editPlaylist() {
		HomeScreenTest.home(phone);
		see("Workout", true);
		row(R.id.custom_playlist, 0, false);
		tap(R.id.edit_button);
		assertEquals("Workout", text(R.id.playlist_title));
		ticks(R.id.song_selection, R.id.select_song, "110");
		row(R.id.song_selection, 2, false);
		ticks(R.id.song_selection, R.id.select_song, "111");
		row(R.id.song_selection, 0, false);
		ticks(R.id.song_selection, R.id.select_song, "011");
		((EditText) find(R.id.search_input)).setText("mid");
		count(R.id.song_selection, 1);
		tap(R.id.clear_search_button);
		count(R.id.song_selection, 3);
		assertEquals("Select all", text(R.id.select_all_checkbox));
		tap(R.id.select_all_checkbox);
		ticks(R.id.song_selection, R.id.select_song, "111");
		assertEquals("Select none", text(R.id.select_all_checkbox));
		tap(R.id.select_all_checkbox);
		ticks(R.id.song_selection, R.id.select_song, "000");
		tap(R.id.playlist_rename_button);
		for (String bad : new String[] {"", "all"}) {
			name(bad);
			assertEquals(phone.app.getString(R.string.invalid_input), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		name("gym");
		assertEquals("Gym", text(R.id.playlist_title));
		tap(R.id.add_songs_to_playlsit);
		assertTrue(HomeScreenTest.shown(phone) instanceof PlaylistFragment);
		assertEquals("Gym", text(R.id.playlist_title));
		tap(R.id.edit_button);
		tap(R.id.playlist_remove_button);
		assertEquals("Gym", AudioProvider.getInstance().findPlaylistName(1, 0));
		yes();
		assertTrue(HomeScreenTest.shown(phone) instanceof HomeFragment);
		assertEquals("", AudioProvider.getInstance().findPlaylistName(1, 0));
		tap(R.id.favourite_image);
		tap(R.id.edit_button);
		assertEquals(android.view.View.GONE, find(R.id.playlist_rename_button).getVisibility());
		assertFalse(find(R.id.playlist_remove_button).isShown());
	}

	@Test
	public void addToPlaylists() {
		HomeScreenTest.home(phone);
		see("Workout", true);
		row(R.id.custom_playlist, 0, false);
		see("Daybreak", true);
		row(R.id.songs_list, 0, true);
		item(1);
		assertEquals("Daybreak", text(R.id.song_title));
		assertEquals("Tone Trio", text(R.id.interpret));
		see("Favourites\nWorkout", true);
		ticks(R.id.list_playlist, R.id.song_present, "01");
		int fav = AudioProvider.getInstance().getFavouritesId();
		row(R.id.list_playlist, 0, false);
		ticks(R.id.list_playlist, R.id.song_present, "11");
		assertTrue(AudioProvider.getInstance().isSongInPlaylist(2, fav));
		row(R.id.list_playlist, 0, false);
		ticks(R.id.list_playlist, R.id.song_present, "01");
		tap(R.id.create_playlist_button);
		name("Road trip");
		ticks(R.id.list_playlist, R.id.song_present, "011");
		see("Favourites\nRoad trip\nWorkout", true);
		tap(R.id.done_button);
		assertEquals("Workout", text(R.id.playlist_title));
		row(R.id.songs_list, 0, false);
		((CurrentSongActivity) phone.top()).slidingMenu.showSecondaryMenu();
		ticks(R.id.list_playlist, 0, "011");
	}

	@Test
	public void search() {
		HomeScreenTest.home(phone);
		HomeScreenTest.menu(phone, 1);
		count(R.id.songs_list, 3);
		String[] filters = {"sun", "pulse", "morning"}, found = {"Sunrise\n", "Midnight Run\n", "Daybreak\nTone Trio\nSunrise\n"};
		for (int f = 0; f < 3; f++) {
			((EditText) find(R.id.search_input)).setText(filters[f]);
			count(R.id.songs_list, found[f].split("\n").length - (f == 2 ? 1 : 0));
			see(found[f], true);
		}
		tap(R.id.clear_search_button);
		count(R.id.songs_list, 3);
		final AdapterView<?> l = view(R.id.songs_list);
		Intent i = command(() -> l.performItemClick(l.getChildAt(2), 2, l.getItemIdAtPosition(2)));
		assertEquals("play", i.getStringExtra("command"));
		assertEquals(-1, i.getIntExtra("playlist_id", 0));
		assertEquals(1, i.getIntExtra("song_id", 0));
		assertTrue(phone.top() instanceof CurrentSongActivity);
	}

	@Test
	public void aboutStatisticsEvolution() {
		Preferences prefs = Preferences.getInstance(phone.app);
		String[] keys = {"best_score", "score", "songs_played", "time_played"};
		int[][] figures = {{700, 12000, 3, 65000}, {400, 9000, 2, 40000}, {300, 3000, 1, 25000}};
		for (int g = 0; g < 3; g++) {
			for (int k = 0; k < 4; k++) {
				prefs.putInt(keys[k] + (g == 0 ? "" : "_" + g), figures[g][k]);
			}
		}
		HomeScreenTest.home(phone);
		HomeScreenTest.menu(phone, 4);
		see("General\nBest score\n700\nScore\n12000\nSongs played\n3\nTime played\n00:01:05\nFlow\nBest score\n400\nScore\n9000\n"
				+ "Songs played\n2\nTime played\n00:00:40\nAnaconda\nBest score\n300\nScore\n3000\nSongs played\n1\nTime played\n00:00:25\n", true);
		back();
		HomeScreenTest.menu(phone, 5);
		android.view.ViewGroup levels = (android.view.ViewGroup) find(R.id.evolution_content);
		String shown = "";
		for (int i = 0; i < levels.getChildCount(); i += 2) {
			android.widget.TextView v = (android.widget.TextView) levels.getChildAt(i);
			Evolution.Level l = Evolution.levels.get(i / 2);
			int icon = shadowOf(v.getCompoundDrawables()[1]).getCreatedFromResId();
			shown += v.getText() + (icon == l.drawable ? "+" : icon == R.drawable.ev_unknown ? "?" : "!");
		}
		assertEquals("0+1000+10000+50000?100000?200000?325000?500000?700000?1000000?", shown);
		back();
		HomeScreenTest.menu(phone, 12);
		see("Music Games 1.0", true);
	}
}
