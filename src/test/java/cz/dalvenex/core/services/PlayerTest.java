/*
 * Drives the app end to end under Robolectric. Each test builds a Phone, marks the tutorial done
 * and launches HomeScreen. It then taps lists and buttons, drags seek bars and sends touches,
 * audio-focus changes, broadcasts and service intents. Results are read from the Player service's
 * MediaPlayer through its private mPlayer field, and also from the Queue singleton,
 * PlaylistOptions, the history tables and what the screen shows. The view helpers act on
 * phone.top(), so ids resolve against the screen in front.
 */
package cz.dalvenex.core.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.CurrentSongActivity;
import cz.dalvenex.core.activities.GameActivity;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.activities.SlidingFragmentActivity;
import cz.dalvenex.core.database.DatabaseHelper;
import cz.dalvenex.core.database.dao.LastPlayedDao;
import cz.dalvenex.core.database.dao.MostPlayedDao;
import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.music.playlist.PlaylistOptions;
import cz.dalvenex.core.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the app: lists, the bottom panel and the current-song screen driving the Player service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private Phone phone;

	@Before
	public void home() {
		phone = new Phone();
		Preferences.getInstance(phone.app).putBoolean("tutorial_end", true);
		phone.launch(HomeScreen.class);
	}

	/** Opens All songs (Daybreak, Midnight Run, Sunrise) and taps a row: the current-song screen opens. */
	private void play(int row) {
		click(R.id.all_playlist_image);
		tap(R.id.songs_list, row);
	}

	private void tap(int list, int row) {
		AdapterView<?> l = (AdapterView<?>) view(list);
		// Passes the row's child view, its position and its adapter id to the list's item-click
		// handling.
		l.performItemClick(l.getChildAt(row), row, l.getItemIdAtPosition(row));
		phone.settle();
	}

	private View view(int id) {
		return phone.top().findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		phone.settle();
	}

	private void back() {
		phone.top().onBackPressed();
		phone.settle();
	}

	private MediaPlayer player() throws Exception {
		Field f = Player.class.getDeclaredField("mPlayer");
		f.setAccessible(true);
		// Gives null once the service has let its player go, as asserted after focus loss and
		// destruction.
		return (MediaPlayer) f.get(phone.service.get());
	}

	/** How far the current song has played, in percent. */
	private int played() throws Exception {
		// Integer percent: 2000 ms into an 8000 ms song gives 25.
		return player().getCurrentPosition() * 100 / Queue.getInstance().getCurrentSong().duration;
	}

	private String song() {
		return Queue.getInstance().getCurrentSong().name;
	}

	private int icon(int id) {
		// Robolectric's shadow reports the resource a drawable came from, or -1 when it wasn't
		// made from a resource.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private int db(String sql) {
		Cursor c = DatabaseHelper.getInstance(phone.app).getReadableDatabase().rawQuery(sql, null);
		// Returns the first column of the first row, or -1 when the query finds no row.
		return c.moveToFirst() ? c.getInt(0) : -1;
	}

	/** A finger drag on a seek bar to the given share of its track. */
	private void drag(int id, float share) {
		SeekBar bar = (SeekBar) view(id);
		// With width 400 and padding 20 on each side, a share of 0.5 gives 20 + 0.5 × 360 = 200.
		float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Action 0 is ACTION_DOWN, which lands 20 px left of x. The move and up both land on
			// x.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == 0 ? x - 20 : x, 5, 0));
		}
		phone.settle();
	}

	/** One-finger touches on the screen, from the first point through the others. */
	private void swipe(float... xy) {
		for (int k = 0; k < xy.length; k += 2) {
			// Coordinates come in x, y pairs: the first pair is the down, the last the up, and any
			// between are moves. A single pair sends only a down.
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			phone.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[k], xy[k + 1], 0));
		}
		phone.settle();
	}

	/** A two-finger touch event, the second finger at x, y. */
	private void touch2(int action, float x, float y) {
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		p[1].id = 1;
		// The first finger stays at 100, 100; only the second finger's position varies.
		c[0].x = c[0].y = 100;
		c[1].x = x;
		c[1].y = y;
		phone.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		phone.settle();
	}

	@Test
	public void playFromListShowsPanelAndKeepsHistory() throws Exception {
		// Row 0 of custom_playlist is the Workout list, and its row 0 is Daybreak.
		tap(R.id.custom_playlist, 0);
		tap(R.id.songs_list, 0);
		assertTrue(phone.top() instanceof CurrentSongActivity);
		assertTrue(player().isPlaying());
		assertEquals("Daybreak", song());
		assertEquals("Workout", Queue.getInstance().getPlaylist().name);
		back();
		phone.pass(Duration.ofMillis(500));
		assertTrue(phone.screenText().startsWith("Daybreak\nTone Trio\n"));
		// While playing, the panel shows the pause icon, and its cover isn't drawn from a
		// resource.
		assertEquals(R.drawable.bottom_pause, icon(R.id.play_pause));
		assertEquals(-1, icon(R.id.cover_bottom_image));
		// Both history tables now start with Daybreak, id 2.
		assertEquals(2, db("select _id from last_played"));
		assertEquals(2, db("select _id from most_played"));
		// a history list being read while a play is recorded
		Cursor last = new LastPlayedDao(phone.app).getSongs(), most = new MostPlayedDao(phone.app).getSongs();
		// Plays are recorded while cursors over both histories are open, and each cursor must
		// still reach its first row afterwards.
		new LastPlayedDao(phone.app).updatePlayed(1);
		assertTrue(most.moveToFirst());
		new MostPlayedDao(phone.app).updatePlayed(1);
		assertTrue(last.moveToFirst());
	}

	/** A song whose length the library doesn't know (0): the screens show no progress. */
	@Test
	public void songOfUnknownLengthShowsNoProgress() throws Exception {
		ContentValues v = new ContentValues();
		v.put("duration", 0);
		// Only Daybreak, id 2, loses its length; Workout's first row plays it.
		phone.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "_id = 2", null);
		tap(R.id.custom_playlist, 0);
		tap(R.id.songs_list, 0);
		phone.pass(Duration.ofSeconds(2));
		assertTrue(player().isPlaying());
		// The song plays, yet this screen's progress bar stays at 0, and so does the panel's after
		// going back.
		assertEquals(0, ((SeekBar) view(R.id.song_progress)).getProgress());
		back();
		phone.pass(Duration.ofSeconds(2));
		assertEquals(0, ((SeekBar) view(R.id.song_tracker_bar)).getProgress());
	}

	@Test
	public void controlsPlayPauseSkipSeekShuffleAndRepeat() throws Exception {
		play(2);
		// Row 2 is Sunrise, id 1. Its play count is read before pausing and resuming, which must
		// not count a play.
		int counted = db("select played_cnt from most_played where _id = 1");
		click(R.id.play_pause);
		assertFalse(player().isPlaying());
		click(R.id.play_pause);
		assertTrue(player().isPlaying());
		assertEquals(counted, db("select played_cnt from most_played where _id = 1"));
		StringBuilder order = new StringBuilder();
		for (int id : new int[] {R.id.next, R.id.prev, R.id.prev, R.id.next}) {
			click(id);
			order.append(song()).append(',');
		}
		// next from Sunrise, the last song, wraps to Daybreak. Two prevs then reach Midnight Run,
		// and next returns to Sunrise.
		assertEquals("Daybreak,Sunrise,Midnight Run,Sunrise,", order.toString());
		// Sunrise became current twice more, at the first prev and the last next, so its count
		// rose by 2.
		assertEquals(counted + 2, db("select played_cnt from most_played where _id = 1"));

		int length = Queue.getInstance().getCurrentSong().duration;
		drag(R.id.song_progress, 0.5f);
		assertEquals(length / 2, player().getCurrentPosition(), 300);
		click(R.id.shuffleButton);
		assertEquals(PlaylistOptions.Shuffle.ON, PlaylistOptions.shuffle);
		assertEquals("Sunrise", song());
		click(R.id.shuffleButton);
		assertEquals(PlaylistOptions.Shuffle.OFF, PlaylistOptions.shuffle);
		assertEquals("Sunrise", song());

		back();
		drag(R.id.song_tracker_bar, 0.5f);
		assertEquals(length / 2, player().getCurrentPosition(), 300);
		click(R.id.shuffle_all_button);
		assertEquals(PlaylistOptions.Shuffle.ON, PlaylistOptions.shuffle);
		// Shuffle all on the home screen turns shuffle on and starts a song from near 0.
		assertTrue(player().isPlaying() && player().getCurrentPosition() < 1000);

		// The panel title opens the current-song screen. The shuffle click turns shuffle off
		// again, and two repeat clicks reach ONE.
		click(R.id.song_title);
		click(R.id.shuffleButton);
		click(R.id.repeatButton);
		click(R.id.repeatButton);
		assertEquals(PlaylistOptions.Repeat.ONE, PlaylistOptions.repeat);
		drag(R.id.song_progress, 0.95f);
		// From 95% of the song, the second of play reaches its end, and repeat ONE restarts
		// Sunrise.
		phone.pass(Duration.ofSeconds(1));
		assertEquals("Sunrise", song());
		assertTrue(player().isPlaying() && player().getCurrentPosition() < 1000);
		// After a third repeat click, the end of the last song no longer restarts it.
		click(R.id.repeatButton);
		drag(R.id.song_progress, 0.95f);
		phone.pass(Duration.ofSeconds(1));
		assertFalse(player().isPlaying()); // the list ran out: stopped on its first song
		assertEquals("Daybreak", song());
		back();
		click(R.id.song_title);
		assertTrue(phone.top() instanceof CurrentSongActivity);
		click(R.id.play_pause);
		// Back on the home screen, the title reopens the current-song screen, where play starts
		// the song from near 0.
		assertTrue(player().isPlaying() && player().getCurrentPosition() < 1000);
	}

	/** Plays a song of a list the way the screens ask the Player. */
	private String playFrom(int playlist, int extra, int song) {
		phone.app.startService(new Intent(phone.app, Player.class).setAction(Player.Commands.SERVICECMD).putExtra("command", "play")
				.putExtra("playlist_id", playlist).putExtra("extra_id", extra).putExtra("song_id", song));
		phone.settle();
		return song();
	}

	@Test
	public void aLoadedListIsReusedOnlyForTheSameIdAndCategory() {
		// With id -6 and extra 1, song ids 1 and 2 give Sunrise and Daybreak. Switching the extra
		// to 3 gives Midnight Run, and the queue's playlist takes extraId 3.
		assertEquals("Sunrise", playFrom(-6, 1, 1));
		assertEquals("Daybreak", playFrom(-6, 1, 2));
		assertEquals("Midnight Run", playFrom(-6, 3, 3));
		assertEquals(3, Queue.getInstance().getPlaylist().extraId);
		assertEquals("Daybreak", playFrom(1, 0, 2));
		assertEquals("Midnight Run", playFrom(1, 7, 3));
	}

	@Test
	public void bottomPanelPlaysFollowsAndOpens() throws Exception {
		// Before anything plays, the panel already shows Daybreak.
		assertTrue(phone.screenText().startsWith("Daybreak\nTone Trio\n"));
		click(R.id.play_pause);
		assertTrue(player().isPlaying());
		phone.pass(Duration.ofSeconds(2));
		SeekBar bar = (SeekBar) view(R.id.song_tracker_bar);
		// The panel's bar follows the played percent within 15 points and has passed 10 after 2 s.
		assertEquals(played(), bar.getProgress(), 15);
		assertTrue(bar.getProgress() > 10);

		view(R.id.play_pause).performLongClick();
		Intent game = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertNull(game.getExtras()); // the game takes the current song and list

		click(R.id.song_title);
		assertTrue(phone.top() instanceof CurrentSongActivity);
		assertTrue(phone.screenText().contains("Daybreak\nTone Trio\n00:0"));
	}

	@Test
	public void currentSongScreenShowsSwipesAndMenus() throws Exception {
		play(2);
		phone.pass(Duration.ofSeconds(2));
		assertTrue(phone.screenText().contains("Sunrise\nTone Trio\n00:02\n00:08\n"));
		assertEquals(played(), ((SeekBar) view(R.id.song_progress)).getProgress(), 15);
		assertEquals(-1, icon(R.id.image));
		// A leftward swipe goes to the next song, wrapping from Sunrise to Daybreak, and a
		// rightward one goes back.
		swipe(250, 200, 100, 200, 100, 200);
		assertEquals("Daybreak", song());
		swipe(100, 200, 250, 200, 250, 200);
		assertEquals("Sunrise", song());
		swipe(150, 100, 150, 200, 150, 300);
		assertTrue(phone.top() instanceof HomeScreen);
		assertTrue(phone.screenText().contains("All songs"));
		click(R.id.interpret);
		back();
		assertTrue(phone.top() instanceof HomeScreen);
		click(R.id.interpret);
		SlidingFragmentActivity a = (SlidingFragmentActivity) phone.top();
		click(R.id.leftMenuButton);
		// The left and right menu buttons open the sliding menu's primary and secondary sides.
		assertTrue(a.slidingMenu.isMenuShowing());
		back();
		click(R.id.rightMenuButton);
		assertTrue(a.slidingMenu.isSecondaryMenuShowing());
		tap(R.id.list_playlist, 0);
		assertTrue(AudioProvider.getInstance().isSongInPlaylist(1, AudioProvider.getInstance().getFavouritesId()));
	}

	@Test
	public void twoFingersScrubAndSetVolume() throws Exception {
		play(0);
		// Paused, so position changes come only from the gesture.
		click(R.id.play_pause);
		int at = player().getCurrentPosition();
		// The upper bits of the action name pointer 1 as the finger going down.
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);
		touch2(MotionEvent.ACTION_MOVE, 110, 200);
		touch2(MotionEvent.ACTION_MOVE, 120, 200);
		assertEquals(at + 1000, player().getCurrentPosition());
		touch2(MotionEvent.ACTION_MOVE, 100, 200);
		assertEquals(at + 500, player().getCurrentPosition());
		touch2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);

		int h = phone.top().getWindowManager().getDefaultDisplay().getHeight();
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, h / 2);
		// Raising the second finger from half to a quarter of the screen height shows a volume of
		// 75.
		touch2(MotionEvent.ACTION_MOVE, 100, h / 4);
		assertTrue(phone.screenText().contains("75\n"));
		AudioManager am = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
		// Volume is 75% of the music stream's maximum, in integers: a maximum of 15 gives 11.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 75 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		touch2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, h / 4);
		assertEquals(View.GONE, view(R.id.volume_filter).getVisibility());
	}

	@Test
	public void stoppedServiceKeepsSessionForNextStart() throws Exception {
		play(0);
		phone.pass(Duration.ofSeconds(2));
		click(R.id.play_pause);
		int at = player().getCurrentPosition();
		back();
		back();
		back();
		// After three backs the phone holds no Player service.
		assertNull(phone.service);
		int counted = db("select played_cnt from most_played where _id = 2");

		// home() builds a new Phone and launches HomeScreen again, and the session must carry over
		// to it.
		home();
		assertTrue(phone.screenText().startsWith("Daybreak\nTone Trio\n"));
		assertEquals(R.drawable.bottom_play, icon(R.id.play_pause));
		assertFalse(player().isPlaying());
		assertEquals(at, player().getCurrentPosition());
		click(R.id.play_pause);
		assertTrue(player().isPlaying() && player().getCurrentPosition() >= at);
		// Resuming the saved session doesn't count another play of Daybreak, id 2.
		assertEquals(counted, db("select played_cnt from most_played where _id = 2"));

		phone.pass(Duration.ofSeconds(1));
		at = player().getCurrentPosition();
		phone.service.destroy(); // stopped by the system while playing
		assertNull(player());
		assertEquals(at, Preferences.getInstance(phone.app).getInt("song_position"));
	}

	@Test
	public void focusMediaButtonsAndCallsActOnPlayback() throws Exception {
		play(0);
		AudioManager am = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
		// The listener from the last audio-focus request is driven directly.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player().isPlaying());

		for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}) {
			// Media keys arrive as ACTION_MEDIA_BUTTON broadcasts: next moves from Daybreak to
			// Midnight Run, then play/pause pauses.
			phone.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
					new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			phone.settle();
		}
		assertEquals("Midnight Run", song());
		assertFalse(player().isPlaying());
		click(R.id.play_pause);
		phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		phone.settle();
		assertFalse(player().isPlaying());

		click(R.id.play_pause);
		// A permanent loss releases the MediaPlayer. Neither a two-finger scrub nor a seek-bar
		// drag creates a new one.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNull(player());
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200);
		touch2(MotionEvent.ACTION_MOVE, 120, 200);
		touch2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 200);
		drag(R.id.song_progress, 0.5f);
		assertNull(player());

		// TOGGLEPAUSE_ACTION brings back a playing player. A command extra sent with no action
		// also works, and next moves to Sunrise.
		phone.app.startService(new Intent(phone.app, Player.class).setAction(Player.Commands.TOGGLEPAUSE_ACTION));
		phone.settle();
		assertTrue(player().isPlaying());
		phone.app.startService(new Intent(phone.app, Player.class).putExtra("command", "next"));
		phone.settle();
		assertEquals("Sunrise", song());
	}

	@Test
	public void newSongCrossFadesToBlurredCover() throws Exception {
		play(2);
		phone.pass(Duration.ofSeconds(1));
		TransitionDrawable bg = (TransitionDrawable) view(R.id.bg).getBackground();
		// After a second, the background's new layer is a bitmap not made from a resource, and
		// blurred-1, for song id 1, is in the cache.
		assertEquals(-1, shadowOf(((BitmapDrawable) bg.getDrawable(1)).getBitmap()).getCreatedFromResId());
		assertTrue(new File(phone.app.getCacheDir(), "blurred-1").exists());
		click(R.id.prev);
		phone.pass(Duration.ofSeconds(1));
		bg = (TransitionDrawable) view(R.id.bg).getBackground();
		// For Midnight Run the new layer is the background resource, and layer 0 is a
		// BitmapDrawable.
		assertEquals(R.drawable.background, shadowOf(((BitmapDrawable) bg.getDrawable(1)).getBitmap()).getCreatedFromResId());
		assertTrue(bg.getDrawable(0) instanceof BitmapDrawable);
	}

	/** Night gets a cover too, so that each song change shows a cover for the first time; native graphics draw as a phone does. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverShownFirstTimeStaysDrawableAfterTheSongChanges() throws Exception {
		// Gives Night the Morning cover by copying it within the phone's library folder.
		Files.copy(new File(phone.library, "tone-trio/morning/cover.png").toPath(), new File(phone.library, "pulse-unit/night/cover.png").toPath());
		// Settles up to 50 times until the custom lists have appeared.
		for (int i = 0; i < 50 && ((AdapterView<?>) view(R.id.custom_playlist)).getCount() == 0; i++) {
			phone.settle();
		}
		tap(R.id.custom_playlist, 0);
		tap(R.id.songs_list, 1);
		phone.pass(Duration.ofSeconds(1));
		assertEquals("Midnight Run", song());
		click(R.id.prev);
		phone.pass(Duration.ofSeconds(1));
		assertEquals("Daybreak", song());
		back();
		assertTrue(phone.top() instanceof HomeScreen);
	}
}
