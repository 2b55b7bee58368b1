/*
 * Robolectric tests that run each library job from the screen a user starts it on, against the
 * sample library of three songs and a Workout playlist. Small helpers act on the phone and then
 * settle it: taps, row presses, dialog items, the positive button and typing a name. see(),
 * count() and ticks() poll for up to 50 settles, because loaders fill the screens in the
 * background. command() catches the intent sent to the Player before settling hands it on. Results
 * are checked both on screen and through AudioProvider, Queue and the DAOs.
 */
package cz.dalvenex.core.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.CurrentSongActivity;
import cz.dalvenex.core.activities.GameActivity;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.activities.HomeScreenTest;
import cz.dalvenex.core.database.dao.LastPlayedDao;
import cz.dalvenex.core.database.dao.MostPlayedDao;
import cz.dalvenex.core.evolution.Evolution;
import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's screens on the sample library, each job from the screen a user starts it on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * A fresh Phone for each test instance, which JUnit creates per test.
	 */
	Phone phone = new Phone();
	/**
	 * The AudioProvider singleton, used to check what the UI changed in the library.
	 */
	AudioProvider library = AudioProvider.getInstance();

	/** A view of the screen; on the home screen, of the fragment shown (the bottom panel has the same ids). */
	View find(int id) {
		// On the home screen the lookup is scoped to the shown fragment's view, because the bottom
		// panel reuses the same ids.
		return phone.top() instanceof HomeScreen ? HomeScreenTest.shown(phone).getView().findViewById(id) : phone.top().findViewById(id);
	}

	AdapterView<?> list(int id) {
		return (AdapterView<?>) find(id);
	}

	/** The list of a tab (support-v4 wraps a fragment's view). */
	AdapterView<?> list(AbstractTabFragment f) {
		// The list is the first child of the wrapper view that support-v4 puts around the
		// fragment's view.
		return (AdapterView<?>) ((ViewGroup) f.getView()).getChildAt(0);
	}

	String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	void tap(int id) {
		find(id).performClick();
		phone.settle();
	}

	void row(int id, int i, boolean longPress) {
		row(list(id), i, longPress);
	}

	/** Taps (or long-presses) row i of a list or grid. */
	void row(AdapterView<?> l, int i, boolean longPress) {
		if (longPress) {
			// The long-click listener is called directly with the row view, position and adapter
			// id; a list without a listener throws NullPointerException here.
			l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), i, l.getItemIdAtPosition(i));
		} else {
			l.performItemClick(l.getChildAt(i), i, l.getItemIdAtPosition(i));
		}
		phone.settle();
	}

	/** What a tap tells the Player, taken before the phone hands it on. */
	Intent command(Runnable tap) {
		tap.run();
		// The intent is peeked before settle, because after settling the phone has already handed
		// it on.
		Intent i = shadowOf(phone.app).peekNextStartedService();
		phone.settle();
		return i;
	}

	/** A tap on a row of the all-songs list plays that song from All and opens the current-song screen. */
	void tapPlays(int row, int songId) {
		final AdapterView<?> l = list(R.id.songs_list);
		Intent i = command(() -> l.performItemClick(l.getChildAt(row), row, l.getItemIdAtPosition(row)));
		assertEquals("play", i.getStringExtra("command"));
		// -1 is the id under which the All playlist is played, as the All tile check in
		// playlistsTab also shows.
		assertEquals(-1, i.getIntExtra("playlist_id", 0));
		assertEquals(songId, i.getIntExtra("song_id", 0));
		assertTrue(phone.top() instanceof CurrentSongActivity);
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

	/** Each name is refused with the invalid-input toast. */
	void refused(String... names) {
		for (String s : names) {
			name(s);
			// The name is passed as the assertion message so a failure shows which name was
			// accepted; the toast is reset so the next name cannot pass on an old toast.
			assertEquals(s, "Invalid input", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	void back() {
		phone.top().onBackPressed();
		phone.settle();
	}

	/* Loaders work on background threads: the waits below let the phone run until the screen shows what is asked. */

	void see(String s, boolean shown) {
		// Settles until the text's presence matches shown or 50 tries are used; the final assert
		// reports the whole screen text.
		for (int i = 0; i < 50 && phone.screenText().contains(s) != shown; i++) {
			phone.settle();
		}
		assertEquals(phone.screenText(), shown, phone.screenText().contains(s));
	}

	void count(int id, int n) {
		// Polls the same way until the list holds n rows.
		for (int i = 0; i < 50 && list(id).getCount() != n; i++) {
			phone.settle();
		}
		assertEquals(n, list(id).getCount());
	}

	/** The rows' ticks as 1 (ticked) and 0; icon is the tick's view in a row, 0 for a row that is a text with the tick. */
	void ticks(int id, int icon, String expected) {
		String t = "";
		// The tick string is rebuilt on every pass because rows can be rebound as loads finish.
		// "110" means rows 0 and 1 are ticked and row 2 is not.
		for (int k = 0; k < 50 && !t.equals(expected); k++) {
			phone.settle();
			t = "";
			for (int i = 0; i < list(id).getChildCount(); i++) {
				View v = icon == 0 ? list(id).getChildAt(i) : list(id).getChildAt(i).findViewById(icon);
				// A TextView row carries its tick as the left compound drawable; an ImageView
				// shows it as its image, or as its background when it has no image.
				Drawable d = v instanceof TextView ? ((TextView) v).getCompoundDrawables()[0]
						: ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground();
				t += shadowOf(d).getCreatedFromResId() == R.drawable.checked ? "1" : "0";
			}
		}
		assertEquals(expected, t);
	}

	@Test
	public void playlistsTab() {
		// Song 3 is recorded as played and song 2 is put in Favourites before launch, which gives
		// Favourites, Most played and Last played one song each.
		new MostPlayedDao(phone.app).updatePlayed(3);
		new LastPlayedDao(phone.app).updatePlayed(3);
		library.addSongToPlaylist(2, library.getFavouritesId());
		HomeScreenTest.home(phone);
		int[] tiles = {R.id.all_playlist_image, R.id.favourite_image, R.id.most_played_image, R.id.last_played, R.id.recently_added};
		String[] titles = {"All songs", "Favourites", "Most played", "Last played", "Recently added"};
		// All songs and Recently added list all three songs.
		int[] counts = {3, 1, 1, 1, 3};
		for (int t = 0; t < tiles.length; t++) {
			tap(tiles[t]);
			assertEquals(titles[t], text(R.id.playlist_title));
			count(R.id.songs_list, counts[t]);
			back();
		}
		// Workout, the one user playlist, shows the cover of Daybreak, its first song by title.
		ImageView cover = (ImageView) find(R.id.cover_image);
		assertEquals(96, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		tap(R.id.create_playlist_button);
		// The names refused are an empty name, an existing playlist's name in other case
		// ("favourites") and a duplicate ("workout").
		refused("", "favourites", "workout");
		name("Road trip");
		assertTrue(HomeScreenTest.shown(phone) instanceof EditPlaylistFragment);
		assertEquals("Road trip", text(R.id.playlist_title));
		back();
		see("Road trip", true);
		// Workout: play, add songs, rename, clear, remove
		row(R.id.custom_playlist, 1, true);
		item(0);
		// Playing Workout puts playlist id 1 in the Queue.
		assertEquals(1, Queue.getInstance().getPlaylist().id);
		row(R.id.custom_playlist, 1, true);
		item(1);
		assertEquals("Workout", text(R.id.playlist_title));
		back();
		row(R.id.custom_playlist, 1, true);
		item(2);
		// "gym" is stored and shown as "Gym".
		name("gym");
		see("Gym", true);
		row(R.id.custom_playlist, 1, true);
		item(3);
		assertTrue(library.isSongInPlaylist(3, 1));
		yes();
		assertFalse(library.isSongInPlaylist(3, 1));
		row(R.id.custom_playlist, 1, true);
		item(4);
		see("Gym", true);
		yes();
		see("Gym", false);
		// Long-press on the All tile, then item 0, plays All, id -1.
		find(R.id.all_playlist_image).performLongClick();
		item(0);
		assertEquals(-1, Queue.getInstance().getPlaylist().id);
	}

	@Test
	public void categoryTabs() {
		// Song 3 counts as played, so deleting it later must also empty Most played.
		new MostPlayedDao(phone.app).updatePlayed(3);
		HomeScreenTest.home(phone);
		AbstractTabFragment[] tabs = {HomeGenresFragment.newInstance(), HomeArtistsFragment.newInstance(), HomeAlbumsFragment.newInstance()};
		// Pager pages of the genre, artist and album tabs, in the order of the tabs array.
		int[] tab = {3, 1, 2};
		String[] lists = {"Ambient\nSongs 1\nElectronic\nSongs 2", "Pulse Unit\nSongs 1\nTone Trio\nSongs 2", "Morning\nTone Trio\nSongs 2\nNight\nPulse Unit\nSongs 1"};
		String[] second = {"Electronic", "Tone Trio", "Night"};
		int[] counts = {2, 2, 1}, firstIds = {1, 3, 1}, deleted = {1, 3, 2};
		for (int t = 0; t < 3; t++) {
			// Each pass opens category row 1 and checks its title and song count, then comes back.
			HomeFragment.newInstance().selectTab(tab[t]);
			see(lists[t], true);
			row(list(tabs[t]), 1, false);
			assertEquals(second[t], text(R.id.playlist_title));
			count(R.id.songs_list, counts[t]);
			back();
			row(list(tabs[t]), 0, true);
			// the library changes while the dialog is open, and the list loads again
			boolean[] reloaded = {false};
			// The observer is registered while the long-press dialog is open. A media-store change
			// must make the adapter reload, and the dialog must still work afterwards.
			list(tabs[t]).getAdapter().registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					reloaded[0] = true;
				}
			});
			phone.app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
			for (int i = 0; i < 50 && !reloaded[0]; i++) {
				phone.settle();
			}
			assertTrue(reloaded[0]);
			item(0);
			// The played id is -4 minus the tab page, so genres (page 3) gives -7, artists -5 and
			// albums -6; extraId is the id of the long-pressed first row.
			assertEquals(-4 - tab[t], Queue.getInstance().getPlaylist().id);
			assertEquals(firstIds[t], Queue.getInstance().getPlaylist().extraId);
		}
		// Dialog item 1 deletes the first category's songs; deleted holds the song id each tab
		// must remove.
		for (int t = 0; t < 3; t++) {
			HomeFragment.newInstance().selectTab(tab[t]);
			phone.settle();
			row(list(tabs[t]), 0, true);
			item(1);
			assertNull(library.getSong(deleted[t]));
		}
		// Deleting song 3 also removes it from Most played.
		assertEquals(0, new MostPlayedDao(phone.app).getSongs().getCount());
		see("Morning", false);
	}

	@Test
	public void playlistSongs() {
		HomeScreenTest.home(phone);
		tap(R.id.all_playlist_image);
		// The All playlist has no Edit button.
		assertNull(find(R.id.edit_button));
		count(R.id.songs_list, 3);
		row(R.id.songs_list, 0, true);
		// On All the song dialog has three items; in a user playlist the items run at least to
		// index 3.
		assertEquals(3, shadowOf(dialog()).getItems().length);
		back();
		see("Workout", true);
		row(R.id.custom_playlist, 0, false);
		assertEquals("Workout", text(R.id.playlist_title));
		see("Daybreak\nTone Trio\nMidnight Run\nPulse Unit", true);
		assertTrue(find(R.id.edit_button).isShown());
		// Shuffle sends "play_shuffle" for Workout (id 1).
		Intent i = command(() -> find(R.id.shuffle_all_button).performClick());
		assertEquals("play_shuffle", i.getStringExtra("command"));
		assertEquals(1, i.getIntExtra("playlist_id", 0));
		row(R.id.songs_list, 0, true);
		// Item 0 starts GameActivity for song 2, and the intent is read before any settle.
		shadowOf(dialog()).clickOnItem(0);
		i = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("song_id", 0));
		row(R.id.songs_list, 0, true);
		item(1);
		assertTrue(HomeScreenTest.shown(phone) instanceof SongAddToFragment);
		back();
		// Back from the add-to screen leaves Workout with its two songs.
		count(R.id.songs_list, 2);
		row(R.id.songs_list, 0, true);
		// Item 2 removes the song from the playlist only, so song 2 stays in the library; item 3
		// deletes song 3 from the library.
		item(2);
		yes();
		count(R.id.songs_list, 1);
		assertTrue(library.getSong(2) != null);
		row(R.id.songs_list, 0, true);
		item(3);
		yes();
		count(R.id.songs_list, 0);
		assertNull(library.getSong(3));
		back();
		tap(R.id.all_playlist_image);
		// All now holds two songs, and tapping row 0 plays song 2.
		count(R.id.songs_list, 2);
		tapPlays(0, 2);
	}

	@Test
	public void editPlaylist() {
		HomeScreenTest.home(phone);
		see("Workout", true);
		row(R.id.custom_playlist, 0, false);
		tap(R.id.edit_button);
		assertEquals("Workout", text(R.id.playlist_title));
		// The editor's ticks show membership: Workout starts with the first two songs, and tapping
		// a row toggles its tick.
		ticks(R.id.song_selection, R.id.select_song, "110");
		row(R.id.song_selection, 2, false);
		ticks(R.id.song_selection, R.id.select_song, "111");
		row(R.id.song_selection, 0, false);
		ticks(R.id.song_selection, R.id.select_song, "011");
		((EditText) find(R.id.search_input)).setText("mid");
		count(R.id.song_selection, 1);
		tap(R.id.clear_search_button);
		count(R.id.song_selection, 3);
		// The select-all label flips between "Select all" and "Select none" as it toggles every
		// row.
		assertEquals("Select all", text(R.id.select_all_checkbox));
		tap(R.id.select_all_checkbox);
		ticks(R.id.song_selection, R.id.select_song, "111");
		assertEquals("Select none", text(R.id.select_all_checkbox));
		tap(R.id.select_all_checkbox);
		ticks(R.id.song_selection, R.id.select_song, "000");
		tap(R.id.playlist_rename_button);
		// Renaming refuses an empty name and "all".
		refused("", "all");
		name("gym");
		assertEquals("Gym", text(R.id.playlist_title));
		tap(R.id.add_songs_to_playlsit);
		assertTrue(HomeScreenTest.shown(phone) instanceof PlaylistFragment);
		assertEquals("Gym", text(R.id.playlist_title));
		tap(R.id.edit_button);
		tap(R.id.playlist_remove_button);
		// The playlist keeps its name until removal is confirmed, after which its name lookup
		// gives an empty string.
		assertEquals("Gym", library.findPlaylistName(1, 0));
		yes();
		assertTrue(HomeScreenTest.shown(phone) instanceof HomeFragment);
		assertEquals("", library.findPlaylistName(1, 0));
		tap(R.id.favourite_image);
		tap(R.id.edit_button);
		// For Favourites the editor hides both rename and remove.
		assertEquals(View.GONE, find(R.id.playlist_rename_button).getVisibility());
		assertFalse(find(R.id.playlist_remove_button).isShown());
	}

	@Test
	public void addToPlaylists() {
		HomeScreenTest.home(phone);
		see("Workout", true);
		row(R.id.custom_playlist, 0, false);
		see("Daybreak", true);
		row(R.id.songs_list, 0, true);
		// Item 1 opens the add-to screen for Daybreak by Tone Trio.
		item(1);
		assertEquals("Daybreak", text(R.id.song_title));
		assertEquals("Tone Trio", text(R.id.interpret));
		see("Favourites\nWorkout", true);
		// Favourites is unticked and Workout ticked; tapping Favourites adds song 2 and tapping it
		// again takes it out.
		ticks(R.id.list_playlist, R.id.song_present, "01");
		int fav = library.getFavouritesId();
		row(R.id.list_playlist, 0, false);
		ticks(R.id.list_playlist, R.id.song_present, "11");
		assertTrue(library.isSongInPlaylist(2, fav));
		row(R.id.list_playlist, 0, false);
		ticks(R.id.list_playlist, R.id.song_present, "01");
		tap(R.id.create_playlist_button);
		// A playlist created here gets the song at once, which ticks the new Road trip row in the
		// middle.
		name("Road trip");
		ticks(R.id.list_playlist, R.id.song_present, "011");
		see("Favourites\nRoad trip\nWorkout", true);
		// Done returns to the playlist, while Back first passes the add-to screen before reaching
		// the playlist again.
		tap(R.id.done_button);
		assertEquals("Workout", text(R.id.playlist_title));
		back();
		assertEquals("Daybreak", text(R.id.song_title));
		back();
		assertEquals("Workout", text(R.id.playlist_title));
		row(R.id.songs_list, 0, false);
		((CurrentSongActivity) phone.top()).slidingMenu.showSecondaryMenu();
		ticks(R.id.list_playlist, 0, "011");
	}

	@Test
	public void search() {
		HomeScreenTest.home(phone);
		// Flat row 1 of the menu is Search.
		HomeScreenTest.menu(phone, 1);
		count(R.id.songs_list, 3);
		// Filters match titles, artists and albums: "pulse" finds Midnight Run through Pulse Unit,
		// and "morning" finds the Morning album's songs.
		String[] filters = {"sun", "pulse", "morning"}, found = {"Sunrise\n", "Midnight Run\n", "Daybreak\nTone Trio\nSunrise\n"};
		int[] counts = {1, 1, 2};
		for (int f = 0; f < 3; f++) {
			((EditText) find(R.id.search_input)).setText(filters[f]);
			count(R.id.songs_list, counts[f]);
			see(found[f], true);
		}
		tap(R.id.clear_search_button);
		count(R.id.songs_list, 3);
		// Clearing the filter brings back three rows, and row 2 plays song 1.
		tapPlays(2, 1);
	}

	@Test
	public void aboutStatisticsEvolution() {
		Preferences prefs = Preferences.getInstance(phone.app);
		String[] keys = {"best_score", "score", "songs_played", "time_played"};
		int[][] figures = {{700, 12000, 3, 65000}, {400, 9000, 2, 40000}, {300, 3000, 1, 25000}};
		for (int g = 0; g < 3; g++) {
			for (int k = 0; k < 4; k++) {
				// The general figures use bare keys, and the two games use the suffixes _1 and _2.
				prefs.putInt(keys[k] + (g == 0 ? "" : "_" + g), figures[g][k]);
			}
		}
		HomeScreenTest.home(phone);
		HomeScreenTest.menu(phone, 4);
		// Time played is shown as hh:mm:ss of a millisecond count, so 65000 appears as 00:01:05.
		see("General\nBest score\n700\nScore\n12000\nSongs played\n3\nTime played\n00:01:05\nFlow\nBest score\n400\nScore\n9000\n"
				+ "Songs played\n2\nTime played\n00:00:40\nAnaconda\nBest score\n300\nScore\n3000\nSongs played\n1\nTime played\n00:00:25\n", true);
		back();
		HomeScreenTest.menu(phone, 5);
		ViewGroup levels = (ViewGroup) find(R.id.evolution_content);
		String shown = "";
		// Level texts sit at even child indexes, hence the step of 2 and the index i / 2.
		for (int i = 0; i < levels.getChildCount(); i += 2) {
			TextView v = (TextView) levels.getChildAt(i);
			Evolution.Level l = Evolution.levels.get(i / 2);
			int icon = shadowOf(v.getCompoundDrawables()[1]).getCreatedFromResId();
			// "+" means the level's own icon, "?" the unknown icon, and "!" any other icon.
			shown += v.getText() + (icon == l.drawable ? "+" : icon == R.drawable.ev_unknown ? "?" : "!");
		}
		// With a score of 12000, the levels up to 10000 show their icons and the higher ones show
		// as unknown.
		assertEquals("0+1000+10000+50000?100000?200000?325000?500000?700000?1000000?", shown);
		back();
		// Flat row 12 of the menu is About.
		HomeScreenTest.menu(phone, 12);
		see("Music Games 1.0", true);
	}
}
