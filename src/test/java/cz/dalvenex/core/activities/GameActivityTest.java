package cz.dalvenex.core.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import cz.dalvenex.core.R;
import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.anaconda.Anaconda;
import cz.dalvenex.core.game.flow.Flow;
import cz.dalvenex.core.host.Device;
import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.prefs.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The games as the app opens them, on the device stand-in (needs libGDX's desktop natives). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {Device.BACKEND, Device.TIME}, shadows = Device.Gles2.class)
public class GameActivityTest {

	private Phone phone;
	private Device device;
	private Preferences prefs;

	@Before
	public void home() {
		String arch = System.getProperty("os.arch");
		Assume.assumeTrue("libGDX 1.5.5 has no natives for " + arch, arch.matches("amd64|x86_64|x86|i[3-6]86"));
		phone = new Phone();
		device = new Device(phone);
		prefs = Preferences.getInstance(phone.app);
		prefs.putBoolean("tutorial_end", true);
		phone.launch(HomeScreen.class);
	}

	static Object get(Object o, String name) throws Exception {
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
		return (AbstractGame) ((AndroidApplication) phone.top()).getApplicationListener();
	}

	/** Opens a screen from the sliding menu: 3 games, 4 statistics, 5 evolution. */
	private void menu(int item) {
		((ExpandableListView) view(R.id.sliding_left_menu_list)).performItemClick(null, item, 0);
		phone.settle();
	}

	/** The overlay as a game opens: score 0, its lives, the close button; the Player has the song, the cover is behind. */
	private void opened(Class<?> kind, int lives, int song) throws Exception {
		phone.pass(Duration.ofMillis(500));
		AbstractGame game = game();
		assertTrue(kind.isInstance(game));
		assertEquals(song, ((Song) get(game, "mSong")).id);
		assertEquals("0", ((TextView) view(R.id.score)).getText());
		LinearLayout bar = (LinearLayout) view(R.id.health_bar);
		assertEquals(lives, bar.getChildCount());
		assertEquals(R.drawable.live2, shadowOf(((ImageView) bar.getChildAt(lives - 1)).getDrawable()).getCreatedFromResId());
		assertTrue(view(R.id.close_button).isShown());
		assertEquals(true, get(phone.service.get(), "gamePlay"));
		// The overlay shows the Player's song (its song_info) until the game starts the picked one.
		Song playing = Queue.getInstance().getCurrentSong();
		assertEquals(playing.duration, get(phone.top(), "mDuration"));
		Bitmap bg = ((BitmapDrawable) ((TransitionDrawable) view(R.id.bg).getBackground()).getDrawable(1)).getBitmap();
		assertEquals(playing.id != 3, shadowOf(bg).getCreatedFromResId() != R.drawable.background);
		assertEquals(song != 3, game.background.getTexture().getTextureData() instanceof PixmapTextureData);
	}

	private void back() {
		phone.top().onBackPressed();
		phone.settle();
	}

	@Test
	public void gamesScreenMarksTheSelectedGameAndOpensThePickedOne() throws Exception {
		menu(3);
		Button flow = (Button) view(R.id.selected_button), anaconda = (Button) view(R.id.selected_anaconda_button);
		assertEquals("Selected Select", flow.getText() + " " + anaconda.getText());
		assertTrue(flow.isSelected() && !anaconda.isSelected());
		anaconda.performClick();
		phone.settle();
		assertEquals(2, prefs.getInt("selected_game"));
		assertTrue(game() instanceof Anaconda);
		back();
		assertEquals("Select Selected", ((TextView) view(R.id.selected_button)).getText() + " " + ((TextView) view(R.id.selected_anaconda_button)).getText());
	}

	@Test
	public void gameOpensFromGamesSongMenuBottomPanelAndCurrentSong() throws Exception {
		menu(3);
		view(R.id.selected_button).performClick();
		phone.settle();
		opened(Flow.class, 3, Queue.getInstance().getCurrentSong().id);
		back();
		menu(2);
		view(R.id.all_playlist_image).performClick();
		phone.settle();
		AdapterView<?> songs = (AdapterView<?>) view(R.id.songs_list);
		int at = 0;
		while (songs.getItemIdAtPosition(at) != 3) {
			at++;
		}
		songs.getOnItemLongClickListener().onItemLongClick(songs, null, at, 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		phone.settle();
		opened(Flow.class, 3, 3);
		back();
		prefs.putInt("selected_game", 2);
		view(R.id.play_pause).performLongClick();
		phone.settle();
		opened(Anaconda.class, 2, Queue.getInstance().getCurrentSong().id);
		back();
		view(R.id.song_title).performClick();
		phone.settle();
		view(R.id.play_pause).performLongClick();
		phone.settle();
		opened(Anaconda.class, 2, Queue.getInstance().getCurrentSong().id);
	}
}
