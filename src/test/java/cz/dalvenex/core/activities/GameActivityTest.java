/*
 * Drives the two games, Flow and Anaconda, end to end on the test Phone: opening them from menus,
 * song lists and player controls, waiting out the song analysis behind the loading screen, playing
 * with touches and swipes, pausing, switching song or game, closing, and the totals saved to
 * preferences. Private state of the games and screens is read by reflection through get, and
 * helpers turn positions, 16 ms frames and a fixed random seed into repeatable runs. Each test
 * starts from a fresh Phone with the tutorial marked done.
 */
package cz.dalvenex.core.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.badlogic.gdx.audio.io.Mpg123Decoder;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import cz.dalvenex.core.R;
import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.AbstractScreen;
import cz.dalvenex.core.game.TempoAnalyzer;
import cz.dalvenex.core.game.anaconda.Anaconda;
import cz.dalvenex.core.game.anaconda.objects.ExtraFood;
import cz.dalvenex.core.game.anaconda.objects.Food;
import cz.dalvenex.core.game.anaconda.objects.Player;
import cz.dalvenex.core.game.flow.Flow;
import cz.dalvenex.core.game.flow.ITexturable;
import cz.dalvenex.core.game.flow.TextureHolder;
import cz.dalvenex.core.game.flow.obstacles.BonusPoints;
import cz.dalvenex.core.game.flow.obstacles.Brick;
import cz.dalvenex.core.game.flow.obstacles.IObstacle;
import cz.dalvenex.core.host.Device;
import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The games as the app opens them, on the device stand-in (needs libGDX's desktop natives). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {Device.BACKEND, Device.TIME}, shadows = Device.Gles2.class)
public class GameActivityTest {

	private Phone phone;
	// device.touch hands finger events to the running game, in screen pixels from the top left.
	private Device device;
	private Preferences prefs;

	@Before
	public void phone() {
		String arch = System.getProperty("os.arch");
		// Assume skips each test, rather than failing it, on machines whose architecture the
		// desktop natives don't cover; the pattern accepts amd64, x86_64, x86 and i386 to i686.
		Assume.assumeTrue("libGDX 1.5.5 has no natives for " + arch, arch.matches("amd64|x86_64|x86|i[3-6]86"));
		MathUtils.random.setSeed(6); // the same rows and food on each run
		phone = new Phone();
		device = new Device(phone);
		prefs = Preferences.getInstance(phone.app);
		// The tutorial counts as finished for every test.
		prefs.putBoolean("tutorial_end", true);
	}

	// Walks from the object's class up through its superclasses and returns the first declared
	// field with that name, private or not. The name must exist somewhere in the chain: past
	// Object the class is null and the loop ends in a NullPointerException.
	private static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(o);
				}
			}
		}
	}

	private View view(int id) {
		return phone.top().findViewById(id);
	}

	private AbstractGame game() {
		// The game is the libGDX listener of the AndroidApplication on top, so this only works
		// while a game activity is the top screen.
		return (AbstractGame) ((AndroidApplication) phone.top()).getApplicationListener();
	}

	private void home() {
		phone.launch(HomeScreen.class);
	}

	/** Opens a screen from the sliding menu: 3 games, 4 statistics, 5 evolution. */
	private void menu(int item) {
		((ExpandableListView) view(R.id.sliding_left_menu_list)).performItemClick(null, item, 0);
		// Lets the click's work run before the next step looks at the screen.
		phone.settle();
	}

	/** The overlay as a game opens: score 0, its lives, the close button; the Player has the song, the cover is behind. */
	private void opened(Class<?> kind, int lives, int song) throws Exception {
		AbstractGame game = game();
		// Waits up to 50 steps of 50 ms, 2.5 s in all, for the overlay's background to become a
		// transition and, unless the song is 3, for the game's background to be a pixmap texture.
		for (int i = 0; i < 50 && !(view(R.id.bg).getBackground() instanceof TransitionDrawable
				&& (song == 3 || game.background.getTexture().getTextureData() instanceof PixmapTextureData)); i++) {
			phone.pass(Duration.ofMillis(50)); // the covers load on other threads
		}
		assertTrue(kind.isInstance(game));
		assertEquals(song, ((Song) get(game, "mSong")).id);
		assertEquals("0", score());
		// Three lives read as 111, two as 11.
		assertEquals(lives == 3 ? "111" : "11", lives());
		assertTrue(view(R.id.close_button).isShown());
		assertEquals(true, get(phone.service.get(), "gamePlay"));
		// The overlay shows the Player's song (its song_info) until the game starts the picked one.
		Song playing = Queue.getInstance().getCurrentSong();
		// mDuration on the overlay must match the queue's current song, not the one passed in.
		assertEquals(playing.duration, get(phone.top(), "mDuration"));
		Bitmap bg = ((BitmapDrawable) ((TransitionDrawable) view(R.id.bg).getBackground()).getDrawable(1)).getBitmap();
		// Song 3 has no cover, so the layer fading in (index 1) is the default background exactly
		// when song 3 is playing.
		assertEquals(playing.id != 3, shadowOf(bg).getCreatedFromResId() != R.drawable.background);
		// The game's own background is a pixmap made from the cover for every song except 3.
		assertEquals(song != 3, game.background.getTexture().getTextureData() instanceof PixmapTextureData);
	}

	/** Home, all songs, a long press on the song and "Play game" in its dialog. */
	private void playGame(int id) {
		// Item 2 of the sliding menu, from where the all-songs image opens the song list.
		menu(2);
		view(R.id.all_playlist_image).performClick();
		phone.settle();
		AdapterView<?> songs = (AdapterView<?>) view(R.id.songs_list);
		int at = 0;
		// Scans rows until the id matches, so the id must be in the list.
		while (songs.getItemIdAtPosition(at) != id) {
			at++;
		}
		// The long-click listener is called directly with a null view; item 0 of the dialog it
		// opens is Play game.
		songs.getOnItemLongClickListener().onItemLongClick(songs, null, at, id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		phone.settle();
	}

	/** Puts the committed 25 s song on the phone as its media scanner would, and returns its id (before the app starts). */
	private int longSong() throws Exception {
		File f = new File(phone.library, "long.mp3");
		// Files.copy fails if long.mp3 already exists, so this runs at most once per test.
		Files.copy(getClass().getResourceAsStream("/long.mp3"), f.toPath());
		// getLength is in seconds, so the 25 s file gives 25000 ms.
		int ms = (int) (new Mpg123Decoder(new FileHandle(f)).getLength() * 1000);
		// Registers the file's length with the MediaPlayer shadow, which then reports it for this
		// path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("title", "Long Run");
		v.put("is_music", 1);
		v.put("duration", ms);
		// The insert returns the new row's URI, whose last segment is the song's id.
		return (int) ContentUris.parseId(phone.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
	}

	/** Runs the loading screen until the song is analysed: the percentage only rises, to the analysis' last frame. */
	private Object loaded() throws Exception {
		Object loading = game().getScreen();
		Thread analysis = (Thread) get(game().getAnalyzer(), "t");
		// Steps one 16 ms frame at a time until the analysis thread has ended and the loading
		// screen reports loadFinished, checking on each frame that the percentage never falls.
		for (int last = 0; analysis.isAlive() || !(Boolean) get(loading, "loadFinished"); ) {
			phone.pass(Duration.ofMillis(16));
			int now = (Integer) get(loading, "progress");
			assertTrue(now >= last);
			last = now;
		}
		phone.pass(Duration.ofMillis(16));
		// The final percentage follows from the threshold count with integer division: 151 entries
		// give 150 * 100 / 150 = 100.
		assertEquals((((List<?>) get(game().getAnalyzer(), "threshold")).size() - 1) * 100 / 150, get(loading, "progress"));
		return loading;
	}

	/** A finger on the game at x, y (pixels from the top left), then a frame. */
	private void touch(int action, float x, float y) {
		device.touch(action, x, y);
		phone.pass(Duration.ofMillis(16));
	}

	/** A tap on a button the game draws. */
	private void tap(Actor a) {
		// Stage y grows upward, so the centre's screen y is HEIGTH minus the actor's y and half
		// its height; an actor at y 40 and 60 high in a game 800 high is tapped at 800 - 40 - 30 =
		// 730.
		float x = a.getX() + a.getWidth() / 2, y = game().HEIGTH - a.getY() - a.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Flow: keeps the ball off the bricks for ms, then moves it onto the first dot or brick wholly on the screen; returns the points that gave (0 once the game stops). */
	private int reach(Class<?> kind, int ms) throws Exception {
		// The deadline before which the ball only dodges; with ms 0 the first suitable obstacle is
		// taken at once.
		long until = SystemClock.uptimeMillis() + ms;
		for (int frame = 0; frame < 1000; frame++) {
			if (get(game().getScreen(), "state") != AbstractScreen.STATE.running) {
				return 0;
			}
			// The ball is held 100 px above the bottom, starting in the lane at x 53 and moving
			// 106 px right for each brick that covers it between y 40 and 160, the band around
			// that height; two such bricks give x 265.
			float lane = 53;
			Array<?> obstacles = (Array<?>) get(game().getScreen(), "obstacles");
			for (int i = 0; i < obstacles.size; i++) {
				Object o = obstacles.get(i);
				// Dots are Circles with only a centre; they become zero-size rectangles so both
				// kinds share the checks below.
				Rectangle r = o instanceof Circle ? new Rectangle(((Circle) o).x, ((Circle) o).y, 0, 0) : (Rectangle) o;
				// Taken only after the deadline, of the wanted kind, and lying between y 10 and
				// the top, so the move lands on it within this frame.
				if (SystemClock.uptimeMillis() >= until && kind.isInstance(o) && r.y > 10 && r.y + r.height < game().HEIGTH) {
					int before = Integer.parseInt(score());
					// Game y is turned back into screen y for the touch.
					touch(MotionEvent.ACTION_MOVE, r.x + r.width / 2, game().HEIGTH - r.y - r.height / 2);
					return Integer.parseInt(score()) - before;
				}
				if (o instanceof Brick && r.y < 160 && r.y + r.height > 40 && r.x < lane && lane < r.x + r.width) {
					lane += 106;
				}
			}
			// One dodge move per frame at game y 100, that is screen y HEIGTH - 100.
			touch(MotionEvent.ACTION_MOVE, lane, game().HEIGTH - 100);
		}
		// 1000 frames of 16 ms come to 16 s without the wanted obstacle.
		throw new AssertionError("no " + kind.getSimpleName() + " came");
	}

	/** Anaconda: a swipe on the game along a board vector (y up), its events in one frame. */
	private void fling(Vector2 v) {
		device.touch(MotionEvent.ACTION_DOWN, 60, 300);
		// 40 ms between the press and the release so the pair counts as a swipe.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		// 100 px along the vector; screen y falls as board y rises, hence the minus.
		device.touch(MotionEvent.ACTION_MOVE, 60 + 100 * v.x, 300 - 100 * v.y);
		device.touch(MotionEvent.ACTION_UP, 60 + 100 * v.x, 300 - 100 * v.y);
	}

	/** Anaconda: steers the snake's head onto a cell with swipes; returns the points that gave. */
	private int steer(Player snake, Vector2 cell) {
		int before = Integer.parseInt(score());
		cell = cell.cpy();
		// One swipe per frame, correcting y first and then x, for at most 500 frames; the cell is
		// copied so the caller's vector isn't changed.
		for (int i = 0; i < 500 && !snake.head.equals(cell); i++) {
			fling(snake.head.y != cell.y ? new Vector2(0, Math.signum(cell.y - snake.head.y)) : new Vector2(Math.signum(cell.x - snake.head.x), 0));
			phone.pass(Duration.ofMillis(16));
		}
		return Integer.parseInt(score()) - before;
	}

	private String score() {
		return ((TextView) view(R.id.score)).getText().toString();
	}

	/** The overlay's lives: 1 for a full one, 0 for a lost one. */
	private String lives() {
		LinearLayout bar = (LinearLayout) view(R.id.health_bar);
		String s = "";
		for (int i = 0; i < bar.getChildCount(); i++) {
			// The live2 drawable marks a life still held.
			s += shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.live2 ? 1 : 0;
		}
		return s;
	}

	private boolean playing() throws Exception {
		// The MediaPlayer inside the Player service tells whether the music is playing.
		return ((MediaPlayer) get(phone.service.get(), "mPlayer")).isPlaying();
	}

	/** The games screen from the menu, and Flow picked on it. */
	private void openFlow() {
		home();
		menu(3);
		view(R.id.selected_button).performClick();
		phone.settle();
	}

	/** Flow loaded, started by holding the ball and paused by lifting the finger. */
	private void pausedFlow() throws Exception {
		openFlow();
		loaded();
		// 160, 418 is where the ball is pressed to start Flow; lifting the finger there pauses it.
		touch(MotionEvent.ACTION_DOWN, 160, 418);
		touch(MotionEvent.ACTION_UP, 160, 418);
	}

	private void back() {
		phone.top().onBackPressed();
		phone.settle();
	}

	@Test
	public void gamesScreenMarksTheSelectedGameAndOpensThePickedOne() throws Exception {
		home();
		menu(3);
		Button flow = (Button) view(R.id.selected_button), anaconda = (Button) view(R.id.selected_anaconda_button);
		// Flow is the selection before any choice is made.
		assertEquals("Selected Select", flow.getText() + " " + anaconda.getText());
		assertTrue(flow.isSelected() && !anaconda.isSelected());
		anaconda.performClick();
		phone.settle();
		// Picking Anaconda stores 2 under selected_game and opens the game at once; back then
		// shows the new selection.
		assertEquals(2, prefs.getInt("selected_game"));
		assertTrue(game() instanceof Anaconda);
		back();
		assertEquals("Select Selected", ((TextView) view(R.id.selected_button)).getText() + " " + ((TextView) view(R.id.selected_anaconda_button)).getText());
	}

	@Test
	public void gameOpensFromGamesSongMenuBottomPanelAndCurrentSong() throws Exception {
		openFlow();
		// Opened from the games screen, the game takes the Player's current song.
		opened(Flow.class, 3, Queue.getInstance().getCurrentSong().id);
		back();
		playGame(3);
		opened(Flow.class, 3, 3);
		back();
		prefs.putInt("selected_game", 2);
		// With Anaconda stored as the selection, a long press on play/pause opens it with the
		// current song.
		view(R.id.play_pause).performLongClick();
		phone.settle();
		opened(Anaconda.class, 2, Queue.getInstance().getCurrentSong().id);
		back();
		// The same long press, this time on the screen the song title opens.
		view(R.id.song_title).performClick();
		phone.settle();
		view(R.id.play_pause).performLongClick();
		phone.settle();
		opened(Anaconda.class, 2, Queue.getInstance().getCurrentSong().id);
	}

	@Test
	public void flowFollowsTheFingerScoresPausesAndEndsWithoutLives() throws Exception {
		// The song is put in the library before the app starts, so the app's song list includes
		// it.
		int song = longSong();
		home();
		playGame(song);
		loaded();
		touch(MotionEvent.ACTION_DOWN, 160, 418);
		AbstractScreen screen = (AbstractScreen) game().getScreen();
		assertTrue(screen instanceof cz.dalvenex.core.game.flow.BaseScreen);
		touch(MotionEvent.ACTION_MOVE, 100, 300);
		Circle ball = (Circle) get(screen, "player");
		assertEquals(100, ball.x, 1);
		assertEquals(170, ball.y, 1);
		assertTrue(playing());
		// A dot is worth 1 point.
		assertEquals(1, reach(BonusPoints.class, 0));
		// the scroll counted toward the next row is the one the rows make, fractions of a pixel too
		IObstacle newest = ((Array<IObstacle>) get(screen, "obstacles")).peek();
		float y = newest.getYaxis(), dropped = ((Number) get(screen, "lastDropTime")).floatValue();
		phone.pass(Duration.ofMillis(16));
		float more = ((Number) get(screen, "lastDropTime")).floatValue() - dropped;
		assertTrue(more > 0 && ((Array<IObstacle>) get(screen, "obstacles")).contains(newest, true));
		// The newest row moved down by exactly the scroll added to lastDropTime in that frame,
		// within 0.01.
		assertEquals(y - newest.getYaxis(), more, 0.01);
		float thresh = (Float) get(screen, "thresh");
		// At the start the ball's threshold equals the one the analysis found.
		assertEquals(((TempoAnalyzer.Container) game().getAnalyzer().getData()).thresh, thresh, 0);
		// A brick costs 10 points and a life; one reached straight after the hit changes nothing,
		// one 5 s later costs 10 more and another life, and the threshold then differs from the
		// start.
		assertEquals(-10, reach(Brick.class, 0));
		assertEquals("110", lives());
		assertEquals(0, reach(Brick.class, 0));
		assertEquals(-10, reach(Brick.class, 5000));
		assertEquals("100", lives());
		assertTrue(thresh != (Float) get(screen, "thresh"));
		touch(MotionEvent.ACTION_UP, 0, 0);
		// Lifting the finger pauses Flow: the overlay's close button shows, the music stops and
		// all four menu buttons are visible.
		assertEquals(AbstractScreen.STATE.pause, get(screen, "state"));
		assertTrue(view(R.id.close_button).isShown() && !playing());
		for (String b : new String[] {"mMaster", "mChangeSong", "mGames", "mContinue"}) {
			assertTrue(b, ((Actor) get(screen, b)).isVisible());
		}
		tap((Actor) get(screen, "mContinue"));
		// Continue only leaves Flow in afterPause; a touch on the ball is what resumes running and
		// the music.
		assertEquals(AbstractScreen.STATE.afterPause, get(screen, "state"));
		touch(MotionEvent.ACTION_DOWN, ball.x, game().HEIGTH - ball.y);
		assertEquals(AbstractScreen.STATE.running, get(screen, "state"));
		assertTrue(playing());
		assertEquals(-10, reach(Brick.class, 5000));
		assertEquals("000", lives());
		// The third hit ends the game; the overlay and the screen agree on the score, which is
		// saved both as score and as Flow's score_1.
		assertEquals(AbstractScreen.STATE.finished, get(screen, "state"));
		assertEquals(score(), "" + get(screen, "score"));
		assertEquals(score() + " " + score(), prefs.getInt("score") + " " + prefs.getInt("score_1"));
	}

	@Test
	public void anacondaTurnsOnSwipesEatsCrashesPausesAndEndsWithoutLives() throws Exception {
		prefs.putInt("selected_game", 2);
		int song = longSong();
		home();
		playGame(song);
		loaded();
		// The first swipe starts Anaconda, with music and a pause button.
		fling(new Vector2(1, 0));
		phone.pass(Duration.ofMillis(16));
		AbstractScreen screen = (AbstractScreen) game().getScreen();
		Player snake = (Player) get(screen, "player");
		assertTrue(playing() && view(R.id.pause_button).isShown());
		fling(new Vector2(0, 1));
		Vector2 head = snake.head.cpy();
		phone.pass(Duration.ofMillis(500));
		// After an upward swipe, 500 ms move the head more than one cell up in the same column.
		assertTrue(snake.head.x == head.x && snake.head.y > head.y + 1);
		// Food is worth 1 point and grows the body to 3; steering to cell 0, 0 afterwards neither
		// spawns extra food nor grows it.
		assertEquals(1, steer(snake, ((Food) get(screen, "food")).position));
		assertEquals(3, snake.body.size);
		ExtraFood extra = (ExtraFood) get(screen, "extraFood");
		steer(snake, new Vector2(0, 0));
		assertTrue(!extra.spawned);
		assertEquals(3, snake.body.size);
		Vector2 heading = snake.direction.getVector();
		// Swapping the heading's components gives a right-angle turn: heading 0, -1 becomes a
		// swipe of 1, 0.
		fling(new Vector2(Math.abs(heading.y), Math.abs(heading.x))); // off the corner
		// Polls in 100 ms steps, with no limit, until the extra food appears.
		while (!extra.spawned) {
			phone.pass(Duration.ofMillis(100));
		}
		// Extra food is worth more than 1 point and grows the body to 4.
		assertTrue(steer(snake, extra.position) > 1);
		assertEquals(4, snake.body.size);
		view(R.id.pause_button).performClick();
		phone.settle();
		assertEquals(AbstractScreen.STATE.pause, get(screen, "state"));
		// Pausing from the overlay stops the music and hides the pause button.
		assertTrue(!playing() && !view(R.id.pause_button).isShown());
		tap((Actor) get(screen, "mContinue"));
		tap((Actor) get(screen, "mContinue")); // then a touch on the game
		assertEquals(AbstractScreen.STATE.running, get(screen, "state"));
		assertTrue(playing());
		for (String lives : new String[] {"10", "00"}) {
			Vector2 way = snake.direction.getVector().cpy();
			// Each round swipes across the heading and then against the old heading; 200 ms later
			// one more life is gone, 10 then 00.
			fling(new Vector2(way.y, way.x));
			fling(way.scl(-1));
			phone.pass(Duration.ofMillis(200));
			assertEquals(lives, lives());
		}
		assertEquals(AbstractScreen.STATE.finished, get(screen, "state"));
		// Totals are read at game over; 12 s later the song has ended, with the Player's mPlayer
		// null, and the totals are unchanged.
		String stats = prefs.getInt("songs_played_2") + " " + prefs.getInt("score_2") + " " + score();
		phone.pass(Duration.ofSeconds(12));
		assertEquals(null, get(phone.service.get(), "mPlayer")); // the song has ended
		assertEquals("1 " + score() + " " + score(), stats);
		assertEquals(stats, prefs.getInt("songs_played_2") + " " + prefs.getInt("score_2") + " " + score());
	}

	@Test
	public void loadingAnalysesTheWholeSongThenWaitsForFlowsButtonOrAnacondasSwipe() throws Exception {
		openFlow();
		Object loading = loaded();
		Song song = (Song) get(game(), "mSong");
		Mpg123Decoder decoder = new Mpg123Decoder(new FileHandle(song.filePath));
		// One threshold per 512 samples, within 2: 25 s at 44100 Hz gives about 2153.
		assertEquals(decoder.getLength() * decoder.getRate() / 512, ((List<?>) get(game().getAnalyzer(), "threshold")).size(), 2);
		// Flow's loading screen waits on its Continue button; Anaconda's has none and waits for a
		// swipe, with loading false once done.
		assertTrue(((Actor) get(loading, "mContinue")).isVisible());
		back();
		view(R.id.selected_anaconda_button).performClick();
		phone.settle();
		loading = loaded();
		assertEquals(null, get(loading, "mContinue"));
		assertEquals(false, get(game(), "loading"));
	}

	@Test
	public void masterButtonsToggleTheSpeedAndTheChoiceIsKept() throws Exception {
		openFlow();
		TextButton master = (TextButton) get(loaded(), "mMasterMode");
		tap(master);
		assertEquals("Master ON", master.getText().toString());
		// Master mode is held both on the game and in preferences.
		assertTrue(game().masterMode && prefs.getBoolean("master_mode"));
		view(R.id.close_button).performClick();
		phone.settle();
		view(R.id.selected_button).performClick();
		phone.settle();
		// A newly opened Flow reads the kept choice.
		assertEquals("Master ON", ((TextButton) get(loaded(), "mMasterMode")).getText().toString());
		touch(MotionEvent.ACTION_DOWN, 160, 418);
		AbstractScreen screen = (AbstractScreen) game().getScreen();
		TempoAnalyzer.Container data = (TempoAnalyzer.Container) game().getAnalyzer().getData();
		// In master mode the ball's threshold is twice the analysis' thresh, 0.6 for 0.3.
		assertEquals(2 * data.thresh, (Float) get(screen, "thresh"), 0);
		touch(MotionEvent.ACTION_UP, 160, 418);
		tap((Actor) get(screen, "mMaster"));
		assertEquals("Master OFF", ((TextButton) get(screen, "mMaster")).getText().toString());
		assertTrue(!game().masterMode && !prefs.getBoolean("master_mode"));
		tap((Actor) get(screen, "mContinue"));
		touch(MotionEvent.ACTION_DOWN, 160, 418);
		phone.pass(Duration.ofMillis(100));
		// Turned off from the pause menu, resumed play goes back to the analysis' own thresh.
		assertEquals(data.thresh, (Float) get(screen, "thresh"), 0);
	}

	@Test
	public void changeSongOrGameRestartsThePickedOneAndCloseReturnsToTheGame() throws Exception {
		pausedFlow();
		Activity first = phone.top();
		AbstractScreen screen = (AbstractScreen) game().getScreen();
		tap((Actor) get(screen, "mChangeSong"));
		// Change song lists all songs and the sample songs; close returns to the same paused game
		// activity.
		assertTrue(phone.screenText().contains("All songs\nDaybreak\nTone Trio\nMidnight Run\nPulse Unit\nSunrise"));
		view(R.id.close_button).performClick();
		phone.settle();
		assertTrue(phone.top() == first && get(screen, "state") == AbstractScreen.STATE.pause);
		tap((Actor) get(screen, "mGames"));
		// Games opens ChangeActivity with Flow marked as selected, and back returns to the same
		// paused game.
		assertTrue(phone.top() instanceof ChangeActivity && phone.screenText().contains("Flow\nSelected\nAnaconda\nSelect"));
		back();
		assertTrue(phone.top() == first && get(screen, "state") == AbstractScreen.STATE.pause);
		tap((Actor) get(screen, "mChangeSong"));
		AdapterView<?> songs = (AdapterView<?>) view(R.id.songs_list);
		long id = songs.getItemIdAtPosition(2);
		songs.performItemClick(null, 2, id);
		phone.settle();
		// Picking the song at position 2 destroys the game activity and opens a new Flow on that
		// song.
		assertTrue(phone.top() != first && first.isDestroyed() && game() instanceof Flow);
		assertEquals(id, ((Song) get(game(), "mSong")).id);
		// The new game's change-game button with Anaconda picked keeps the same song.
		tap((Actor) get(game().getScreen(), "mChangeGame"));
		view(R.id.selected_anaconda_button).performClick();
		phone.settle();
		assertTrue(game() instanceof Anaconda);
		assertEquals(id, ((Song) get(game(), "mSong")).id);
	}

	/** From a song without a cover, while the home screen shows one; native graphics draw the screens as a phone does. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void closeLeavesTheGameAndEndsGamePlay() throws Exception {
		ContentValues v = new ContentValues();
		v.put("duration", 0); // a length the library doesn't know
		// Song 3 gets duration 0 in the library, so its progress bar stays at 0 even after 1.1 s
		// of play.
		phone.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "_id = 3", null);
		home();
		playGame(3);
		loaded();
		touch(MotionEvent.ACTION_DOWN, 160, 418);
		phone.pass(Duration.ofMillis(1100));
		assertTrue(playing());
		assertEquals(0, ((SeekBar) view(R.id.song_progress)).getProgress());
		touch(MotionEvent.ACTION_UP, 160, 418);
		Activity game = phone.top();
		Texture ball = ((TextureHolder) get(game(), "textHolder")).get(ITexturable.player).getTexture();
		view(R.id.close_button).performClick();
		phone.settle();
		assertTrue(game.isDestroyed() && phone.top() instanceof HomeScreen);
		// Closing disposed the ball's texture, leaving its handle 0, and ended the Player's
		// gamePlay.
		assertEquals(0, ball.getTextureObjectHandle());
		assertEquals(false, get(phone.service.get(), "gamePlay"));
	}

	@Test
	public void songEndShowsGameOverRepeatsAndTheTotalsReachStatisticsEvolutionAndTheNextGame() throws Exception {
		// A general total of 999 plus at least the dot's point reaches 1000, the third level on
		// the evolution screen, whose image the next game loads.
		prefs.putInt("score", 999);
		openFlow();
		loaded();
		touch(MotionEvent.ACTION_DOWN, 160, 418);
		AbstractScreen screen = (AbstractScreen) game().getScreen();
		assertEquals(1, reach(BonusPoints.class, 0));
		// Void matches no obstacle, so the ball only dodges until the song ends and reach returns
		// 0.
		reach(Void.class, 0);
		touch(MotionEvent.ACTION_UP, 0, 0);
		int time = screen.songPosition, points = (Integer) get(screen, "score");
		assertEquals(score(), "" + points);
		assertTrue(get(screen, "state") == AbstractScreen.STATE.finished && ((Actor) get(screen, "mRepeat")).isVisible());
		// The game ended within the song's last second, with the repeat button and close button
		// showing.
		assertTrue(view(R.id.close_button).isShown() && time > ((Song) get(game(), "mSong")).duration - 1000);
		// General score adds to 999; best, songs played, Flow's own totals and both play times
		// follow, the two times compared written side by side.
		assertEquals((999 + points) + " " + points + " 1 " + points + " 1 " + time + time, prefs.getInt("score") + " " + prefs.getInt("best_score") + " " + prefs.getInt("songs_played") + " "
				+ prefs.getInt("score_1") + " " + prefs.getInt("songs_played_1") + " " + prefs.getInt("time_played") + prefs.getInt("time_played_1"));
		tap((Actor) get(screen, "mRepeat"));
		// Repeat resets the score to 0 and waits with the music stopped until a touch on the ball.
		assertTrue(get(screen, "state") == AbstractScreen.STATE.afterRestart && "0".equals(score()) && !playing());
		touch(MotionEvent.ACTION_DOWN, 160, 418);
		assertTrue(get(screen, "state") == AbstractScreen.STATE.running && playing());
		back();
		menu(4);
		String played = Utils.formatTimeFromMillis(time, true);
		// Statistics list the general values, then Flow's, with the time formatted by Utils,
		// before Anaconda's section.
		assertTrue(phone.screenText().contains("General\nBest score\n" + points + "\nScore\n" + (999 + points) + "\nSongs played\n1\nTime played\n"
				+ played + "\nFlow\nBest score\n" + points + "\nScore\n" + points + "\nSongs played\n1\nTime played\n" + played + "\nAnaconda"));
		menu(5);
		LinearLayout levels = (LinearLayout) view(R.id.evolution_content);
		assertEquals("1000", ((TextView) levels.getChildAt(2)).getText());
		assertEquals(R.drawable.ev_2, shadowOf(((TextView) levels.getChildAt(2)).getCompoundDrawables()[1]).getCreatedFromResId());
		// A level not yet reached shows the unknown icon.
		assertEquals(R.drawable.ev_unknown, shadowOf(((TextView) levels.getChildAt(4)).getCompoundDrawables()[1]).getCreatedFromResId());
		menu(3);
		view(R.id.selected_button).performClick();
		phone.settle();
		assertEquals("evolution_2.png", ((FileTextureData) game().evolution.getTexture().getTextureData()).getFileHandle().name());
	}
}
