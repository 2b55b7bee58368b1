/*
 * A collectible circle worth positive points. It never crashes the player, is hit by plain circle
 * intersection, and is drawn as a dot sprite with a pulsing ring.
 */
package cz.dalvenex.core.game.flow.obstacles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.AbstractScreen;
import cz.dalvenex.core.game.flow.ITexturable;
import cz.dalvenex.core.game.flow.TextureHolder;

public class BonusPoints extends Circle implements IObstacle {
    private static final int POINTS = 1;

    /**
     * Marks a pooled instance as in use: init sets it and the pool's reset clears it.
     */
    public boolean alive = false;

    /**
     * Ring scale factors from 1.5 to 2.7 in steps of 0.1; draw picks one of them from animAlpha
     * for the pulse.
     */
    private static float[] radiusAnim = {1.5f, 1.6f,1.7f,1.8f,1.9f,2.0f,2.1f,2.2f,2.3f,2.4f,2.5f,2.6f,2.7f};

    /**
     * The circle is centred at (centerX, centerY), since Circle stores its centre in x and y.
     */
    public void init(float centerX, float centerY, float mRadius) {
        radius = mRadius;
        x = centerX;
        y = centerY;
        alive = true;
    }

    @Override
    public void reset() {
        alive = false;
    }

    @Override
    public int getScore(boolean masterSwitch, int masterMul) {
        // With the master switch on, the score is multiplied by masterMul; Flow uses 2, so a dot
        // gives 2 instead of 1.
        return masterSwitch ? masterMul * POINTS : POINTS;
    }

    @Override
    public boolean crashRocket() {
        return false;
    }

    @Override
    public Color getColor() {
        return Color.GREEN;
    }

    @Override
    public void setYaxis(float position) {
        y = position;
    }

    @Override
    public float getYaxis() {
        return y;
    }

    @Override
    public boolean overlaps(Player player, AbstractGame game) {
        // Circle-to-circle test with no side effects; collecting a dot is never blocked by the
        // player's invulnerability.
        return Intersector.overlaps(player, this);
    }

    @Override
    public void draw(AbstractGame game, ITexturable textHolder,
                     AbstractScreen.STATE state, float animAlpha, Player player) {
        // The sprite's lower-left corner is the centre minus the radius, so the image fills the
        // circle's bounding square.
        game.batch.draw(textHolder.get(TextureHolder.dot), x - radius, y - radius, radius * 2, radius * 2);
        // The index is (int)((13 × animAlpha) % 13): animAlpha 0.5 gives 6.5, index 6 and a 2.1×
        // ring, and 1.0 wraps to index 0 (1.5×). The ring is skipped while paused, which freezes
        // the pulse.
        if (state!= AbstractScreen.STATE.pause) game.shapes.circle(x, y,
                radius * radiusAnim[(int)(radiusAnim.length * animAlpha % radiusAnim.length)]);
    }

}
