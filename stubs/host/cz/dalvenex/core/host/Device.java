package cz.dalvenex.core.host;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the device under libGDX: EGL, the GPU and the GL thread, which Robolectric lacks.
 * Its shadow answers that the device has GLES 2; its GL20 and GL10 compile and link every shader
 * and hand out names and handles, but draw nothing. Its GL thread calls onSurfaceChanged once for
 * a game's view, then onDrawFrame once a phone frame while the phone waits, and acknowledges pause
 * and destroy as a device's GL thread does. The backend and TimeUtils are instrumented, so the
 * game's clock is Robolectric's and moves on with the phone's frames. Game tests use
 * {@code @Config(instrumentedPackages = {Device.BACKEND, Device.TIME}, shadows = Device.Gles2.class)}.
 */
public class Device implements Runnable {

	public static final String BACKEND = "com.badlogic.gdx.backends.android", TIME = "com.badlogic.gdx.utils.TimeUtils";

	/** The device answers that it has GLES 2 (the real check asks EGL). */
	@Implements(AndroidGraphics.class)
	public static class Gles2 {
		@Implementation
		protected boolean checkGL20() {
			return true;
		}
	}

	private static int handle;
	private static final InvocationHandler GL = (proxy, m, a) -> {
		Class<?> r = m.getReturnType();
		for (int k = 0; a != null && k < a.length; k++) {
			if (a[k] instanceof IntBuffer) {
				IntBuffer b = (IntBuffer) a[k];
				for (int i = b.position(); i < b.limit(); i++) {
					b.put(i, m.getName().startsWith("glGen") ? ++handle : 1);
				}
			}
		}
		return r == int.class ? (m.getName().equals("glGetError") ? 0 : ++handle) : r == String.class ? "n" + ++handle
				: r == boolean.class ? false : r == float.class ? 0f : null;
	};
	private static final GL20 gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, GL);
	private static final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, GL);

	private final List<AndroidGraphics> surfaces = new ArrayList<AndroidGraphics>();
	private AndroidGraphics wanted, shown;
	private Throwable failure;
	private boolean running;

	/** Joins the phone: from now on each of its frames draws a frame of the game on top. */
	public Device(Phone phone) {
		phone.device = this;
	}

	/** Called by the phone each frame: a game on top draws one frame on the GL thread, which ends after some idle seconds. */
	synchronized void frame(Activity top) {
		if (!(top instanceof AndroidApplication)) {
			return;
		}
		wanted = (AndroidGraphics) ((AndroidApplication) top).getGraphics();
		if (!running) {
			running = true;
			Thread t = new Thread(this, "GLThread");
			t.setDaemon(true);
			t.start();
		}
		notifyAll();
		while (wanted != null) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (failure != null) {
			throw new IllegalStateException(failure);
		}
	}

	/** A finger on the game's view: a MotionEvent (ACTION_DOWN, ACTION_MOVE, ACTION_UP) at x, y in its pixels. */
	public void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		shown.getView().dispatchTouchEvent(e);
		e.recycle();
	}

	@Override
	public synchronized void run() {
		for (int idle = 0; idle < 3000; idle++) {
			try {
				wait(3);
				if (wanted != null) {
					idle = 0;
					if (!surfaces.contains(wanted)) {
						surfaces.add(wanted);
						Gdx.gl = Gdx.gl20 = gl20;
						field("gl20").set(wanted, gl20);
						View v = wanted.getView();
						wanted.onSurfaceChanged(gl10, v.getWidth(), v.getHeight());
					}
					shown = wanted;
					wanted.onDrawFrame(gl10);
				}
				for (AndroidGraphics g : surfaces) {
					if (field("pause").getBoolean(g) || field("destroy").getBoolean(g)) {
						g.onDrawFrame(gl10);
					}
				}
			} catch (Throwable e) {
				failure = e;
			}
			wanted = null;
			notifyAll();
		}
		running = false;
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = AndroidGraphics.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
