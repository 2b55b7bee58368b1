/*
 * Checks that saveStats adds each finished game both to overall totals and to that game's own
 * totals in Preferences, keeping the best score. A BaseScreen holding the song position is put
 * into each game's screen field by reflection. saveStats then runs twice per game, with scores 30
 * and 20.
 */
package cz.dalvenex.core.game;

import com.badlogic.gdx.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import cz.dalvenex.core.game.anaconda.Anaconda;
import cz.dalvenex.core.game.flow.BaseScreen;
import cz.dalvenex.core.game.flow.Flow;
import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.prefs.Preferences;
import sun.misc.Unsafe;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AbstractGameTest {

	/** Two games of each kind at 4 s: 30 then 20 points. */
	@Test
	public void saveStatsAddsEachGameToTheTotalsAndKeepsTheBestScore() throws Exception {
		Preferences prefs = Preferences.getInstance(new Phone().app);
		int[] score = {0};
		// getPrefs gives the shared prefs, getScore the current score[0], and any other call 4000.
		IGameActivity ga = (IGameActivity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IGameActivity.class},
				(p, m, a) -> m.getName().equals("getPrefs") ? prefs : m.getName().equals("getScore") ? score[0] : 4000);
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance makes the screen without running any constructor, so only songPosition
		// is set on it.
		AbstractScreen screen = (AbstractScreen) ((Unsafe) f.get(null)).allocateInstance(BaseScreen.class);
		screen.songPosition = 4000;
		f = Game.class.getDeclaredField("screen");
		f.setAccessible(true);
		for (AbstractGame game : new AbstractGame[] {new Flow(null, ga, false), new Anaconda(null, ga, false)}) {
			f.set(game, screen);
			for (int points : new int[] {30, 20}) {
				score[0] = points;
				game.saveStats();
			}
		}
		String stats = "";
		for (String game : new String[] {"", "_1", "_2"}) {
			stats += prefs.getInt("score" + game) + " " + prefs.getInt("best_score" + game) + " " + prefs.getInt("songs_played" + game) + " "
					+ prefs.getInt("time_played" + game) + ", ";
		}
		// Unsuffixed keys total both games: 30 + 20 twice is 100, best 30, 4 songs and 4 × 4000 =
		// 16000 ms.
		assertEquals("100 30 4 16000, 50 30 2 8000, 50 30 2 8000, ", stats);
	}
}
