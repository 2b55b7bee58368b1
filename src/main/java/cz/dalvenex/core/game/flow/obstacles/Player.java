/*
 * The player's circle, with health and a five-second invulnerability window after each hit. The
 * window is measured from the time of the hit, and pause/unpause shift that time so paused time
 * does not count.
 */
package cz.dalvenex.core.game.flow.obstacles;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.utils.TimeUtils;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.flow.TextureHolder;
import cz.dalvenex.core.other.Utils;

public class Player extends Circle {

    private int health = 3;
    /**
     * Starting at -5000 makes the player vulnerable immediately, because millis() minus (-5000) is
     * at least 5000.
     */
    private long hitTime = -5000;
    private long invulTime = 5000;

    private long pause = 0;

    public void draw(AbstractGame game, TextureHolder textHolder) {

        game.batch.draw(textHolder.get(TextureHolder.player), x - radius, y - radius, radius * 2, radius * 2);
    }

    public boolean isVulnerAble() {
        Utils.log(getClass(), "current time " + TimeUtils.millis());
        Utils.log(getClass(), "hit time " + hitTime);
        Utils.log(getClass(), "differnece " + (TimeUtils.millis() - hitTime));
        return TimeUtils.millis() - hitTime >= invulTime;
    }

    public void takeHealth() {
        // Health is not clamped, so repeated hits can take it below zero.
        health--;
        hitTime = TimeUtils.millis();
    }

    public int getHealth() {
        return health;
    }

    public void reset() {
        health = 3;
        // A hit time of 0 lies far in the past of millis(), so the player is vulnerable again
        // right after a reset.
        hitTime = 0;
    }

    /////////////////
    // INVUL TIMER //
    /////////////////

    public void pause() {
        pause = TimeUtils.millis();
    }

    public void unpause() {
        // Adds the paused span to the hit time. For example, hit at 10000, paused at 12000 and
        // resumed at 20000 gives a hit time of 18000, so the remaining 3 s still apply.
        hitTime += TimeUtils.millis() - pause;
        pause = 0;
    }
}
