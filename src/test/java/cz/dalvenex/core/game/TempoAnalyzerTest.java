/*
 * Checks that TempoAnalyzer, once its background thread has filled the threshold list, reports
 * through getData the threshold whose index matches the current position's share of the song. The
 * IGameActivity answers every call with position[0], which the loop moves through the song in 790
 * ms steps.
 */
package cz.dalvenex.core.game;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.io.Mpg123Decoder;
import com.badlogic.gdx.files.FileHandle;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import cz.dalvenex.core.music.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TempoAnalyzerTest {

	/**
	 * Reads a private TempoAnalyzer field by reflection; the lookup always uses TempoAnalyzer's
	 * own class.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = TempoAnalyzer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** stereo.mp3: eight seconds of 440 and 660 Hz beats, 16 kHz stereo. */
	@Test
	public void thresholdIsReadAtTheSongPositionAcrossTheWholeSong() throws Exception {
		Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class}, (p, m, a) -> null);
		int[] position = {0};
		IGameActivity ga = (IGameActivity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IGameActivity.class},
				(p, m, a) -> position[0]);
		String path = "src/test/resources/stereo.mp3";
		// getLength is in seconds, so this is the song length in milliseconds.
		int length = (int) (new Mpg123Decoder(new FileHandle(path)).getLength() * 1000);
		TempoAnalyzer analyzer = new TempoAnalyzer(null, new Song("Beats", "", "", path, 1, 0, length), ga);
		assertEquals(0, ((TempoAnalyzer.Container) analyzer.getData()).thresh, 0);
		analyzer.init();
		((Thread) field(analyzer, "t")).join();
		List<?> thresholds = (List<?>) field(analyzer, "threshold");
		for (int ms = 0; ms < length; ms += 790) {
			position[0] = ms;
			// For example, 250 thresholds over 8000 ms put 1580 ms at index 49, so entries 47 to
			// 51 are accepted.
			int i = ms * thresholds.size() / length;
			// Within two frames of the position's share of the song.
			assertTrue("at " + ms + " ms", thresholds.subList(Math.max(0, i - 2), Math.min(thresholds.size(), i + 3)).contains(((TempoAnalyzer.Container) analyzer.getData()).thresh));
		}
	}
}
