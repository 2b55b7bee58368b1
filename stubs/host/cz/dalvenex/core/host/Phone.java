package cz.dalvenex.core.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone on the Robolectric host. Robolectric only records startActivity and
 * startService; this plays the system's part: it registers the media library stand-in with the
 * sample songs, gives Robolectric's MediaPlayer each song's duration, builds every activity the app
 * starts (a task of them, with CLEAR_TASK, singleTop and results), hands every service intent to
 * the one service, and lets the main looper run in 16 ms frames while background loaders finish.
 */
public class Phone {

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
	public ServiceController<? extends Service> service;
	public File library;
	/** The game device, set by a game test: each frame then also draws a frame of the game on top. */
	public Device device;
	private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
	private int startId;
	private Bitmap screen;

	/** A fresh phone: the app's process statics are cleared and the app starts again on the library. */
	public Phone() {
		try {
			resetStatics();
			Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
			library = SampleLibrary.load(app);
			Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] {"_data", "duration"}, null, null, null);
			while (c.moveToNext()) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)), new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0));
			}
			c.close();
			app.onCreate();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Robolectric keeps one class loader for all tests, so the singletons of a former run are dropped. */
	private static void resetStatics() throws Exception {
		for (String name : new String[] {"music.AudioProvider", "prefs.Preferences", "database.DatabaseHelper",
				"fragments.HomeFragment", "fragments.HomePlaylistFragment", "fragments.HomeArtistsFragment",
				"fragments.HomeAlbumsFragment", "fragments.HomeGenresFragment", "fragments.GamesFragment",
				"fragments.EvolutionFragment", "fragments.StatisticsFragment"}) {
			Field f = Class.forName("cz.dalvenex.core." + name).getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
		Class<?> options = Class.forName("cz.dalvenex.core.music.playlist.PlaylistOptions");
		for (Field f : options.getFields()) {
			f.set(null, Enum.valueOf((Class) f.getType(), "OFF")); // a fresh process starts with both OFF
		}
		// The queue is a final singleton: its fields take a new queue's values.
		Object queue = cz.dalvenex.core.music.Queue.getInstance();
		Constructor<?> make = queue.getClass().getDeclaredConstructor();
		make.setAccessible(true);
		Object fresh = make.newInstance();
		for (Field f : queue.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(queue, f.get(fresh));
			}
		}
	}

	/** Starts an activity as the launcher would, and lets the phone run until it is quiet. */
	public Activity launch(Class<? extends Activity> cls) {
		start(new Intent(app, cls), null);
		settle();
		return top();
	}

	public Activity top() {
		return task.isEmpty() ? null : task.get(task.size() - 1).get();
	}

	/** Runs the main looper frame by frame, acting on what the app started or finished, until nothing moves. */
	public void settle() {
		for (int quiet = 0; quiet < 4; ) {
			frame();
			if (step()) {
				quiet = 0;
			} else {
				quiet++;
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Lets time pass on the phone (the clock of the looper and the media player). */
	public void pass(Duration d) {
		for (long ms = d.toMillis(); ms > 0; ms -= 16) {
			frame();
			step();
		}
		settle();
	}

	/** One frame: a game on top draws its frame, the main looper runs 16 ms, and the screen is drawn, which moves scrolling views on. */
	private void frame() {
		if (device != null) {
			device.frame(top());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		View root = top() == null ? null : top().getWindow().getDecorView();
		if (root != null && root.getWidth() > 0) {
			if (screen == null) {
				screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			}
			root.draw(new Canvas(screen));
		}
	}

	private boolean step() {
		boolean moved = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			moved = true;
			if (service == null) {
				service = Robolectric.buildService(serviceClass(i), i).create();
			}
			service.withIntent(i).startCommand(0, ++startId);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			moved = true;
			Activity from = top();
			ShadowActivity.IntentForResult r = from == null ? null : shadowOf(from).getNextStartedActivityForResult();
			start(i, r != null && r.intent.filterEquals(i) ? new Object[] {from, r.intent} : null);
		}
		for (int k = task.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = task.get(k);
			if (c.get().isFinishing()) {
				moved = true;
				boolean wasTop = k == task.size() - 1;
				close(c);
				Object[] caller = callers.remove(c.get());
				if (caller != null && task.contains(controllerOf((Activity) caller[0]))) {
					ShadowActivity s = shadowOf(c.get());
					shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], s.getResultCode(), s.getResultIntent());
				}
				if (wasTop && !task.isEmpty()) {
					task.get(task.size() - 1).restart().resume();
				}
			}
		}
		return moved;
	}

	private ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> c : task) {
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> serviceClass(Intent i) {
		try {
			return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent i, Object[] caller) {
		try {
			ComponentName cn = i.getComponent();
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
			Activity top = top();
			if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				while (!task.isEmpty()) {
					close(task.get(task.size() - 1));
				}
			} else if (top != null && top.getClass() == cls && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				task.get(task.size() - 1).newIntent(i);
				return;
			} else if (top != null && !top.isFinishing()) {
				task.get(task.size() - 1).pause().stop();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).setup();
			task.add(c);
			if (caller != null) {
				callers.put(c.get(), caller);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Takes an activity off the task, pausing, stopping and destroying it as far as its state needs. */
	private void close(ActivityController<? extends Activity> c) {
		task.remove(c);
		c.close();
	}

	/** The texts on the top activity, in layout order, one a line: all that is shown, but for what lies sideways out of view (other pages of a pager). */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		texts(top().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View child = ((ViewGroup) v).getChildAt(k);
				if (child.getRight() > v.getScrollX() && child.getLeft() < v.getScrollX() + v.getWidth()) {
					texts(child, sb);
				}
			}
		}
	}

	/** Draws the top activity's window into a PNG (needs Robolectric's native graphics). */
	public void photograph(File png) throws IOException {
		View root = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
