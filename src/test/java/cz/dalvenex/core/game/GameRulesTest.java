/*
 * Checks scoring in both games and how long Flow's ball stays invulnerable. Time moves only
 * through pass, which advances Robolectric's clock.
 */
package cz.dalvenex.core.game;

import com.badlogic.gdx.math.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;

import cz.dalvenex.core.game.anaconda.Anaconda;
import cz.dalvenex.core.game.anaconda.objects.ExtraFood;
import cz.dalvenex.core.game.anaconda.objects.Food;
import cz.dalvenex.core.game.anaconda.objects.Player;
import cz.dalvenex.core.game.flow.obstacles.BonusPoints;
import cz.dalvenex.core.game.flow.obstacles.Brick;
import cz.dalvenex.core.host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The games' scoring and Flow's invulnerability; TimeUtils follows Robolectric's clock here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = Device.TIME)
public class GameRulesTest {

	private static void pass(int ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** Points per dot, brick, food (every fourth raises it) and extra food 2.5 s after it shows, without and with master mode. */
	@Test
	public void masterModeDoublesGainsAndHalvesBrickLosses() {
		// Every call on this IGameActivity returns null.
		IGameActivity ga = (IGameActivity) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IGameActivity.class}, (p, m, a) -> null);
		Vector3 board = new Vector3(20, 30, 16);
		String got = "";
		for (boolean master : new boolean[] {false, true}) {
			Anaconda game = new Anaconda(null, ga, master);
			got += new BonusPoints().getScore(master, 2) + " " + new Brick().getScore(master, 2) + " ";
			Food food = new Food(board, game);
			for (int i = 0; i < 5; i++) {
				// Each eat returns the points for that bite: 1, 1, 1, 2, 2 without master mode,
				// and double that with it.
				got += food.eat();
			}
			ExtraFood extra = new ExtraFood(board, game);
			pass(10000);
			extra.spawn(new Player(board), food);
			pass(2500);
			extra.tick();
			// eat gives the extra food's points, 8 or 16 here, and its points field reads 0
			// afterwards.
			got += " " + extra.eat() + " " + extra.points + " | ";
		}
		// Each half reads dot, brick, five foods, extra food and its remaining points. Master mode
		// gives 2 instead of 1 and -5 instead of -10.
		assertEquals("1 -10 11122 8 0 | 2 -5 22244 16 0 | ", got);
	}

	@Test
	public void aBrickLeavesFlowsBallInvulnerableForFivePlayedSeconds() {
		// Fully qualified because the imported Player here is Anaconda's player class.
		cz.dalvenex.core.game.flow.obstacles.Player ball = new cz.dalvenex.core.game.flow.obstacles.Player();
		assertTrue(ball.isVulnerAble());
		ball.takeHealth();
		assertEquals(2, ball.getHealth());
		pass(4000);
		ball.pause();
		pass(3000);
		// The 3 s spent paused don't count. After 4 played seconds the ball is still invulnerable,
		// and one more second makes five.
		ball.unpause();
		assertFalse(ball.isVulnerAble());
		pass(1000);
		assertTrue(ball.isVulnerAble());
		ball.reset();
		assertTrue(ball.getHealth() == 3 && ball.isVulnerAble());
	}
}
