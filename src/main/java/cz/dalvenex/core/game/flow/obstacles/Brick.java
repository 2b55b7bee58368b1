/*
 * A rectangular hazard that costs points and crashes the player. On contact while the player is
 * vulnerable, it vibrates the device and removes one life. The player's brief invulnerability also
 * decides how opaque the brick is drawn.
 */
package cz.dalvenex.core.game.flow.obstacles;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.AbstractScreen;
import cz.dalvenex.core.game.flow.ITexturable;
import cz.dalvenex.core.game.flow.TextureHolder;

public class Brick extends Rectangle implements IObstacle {
    private static final int POINTS = -10;

    public boolean alive = false;

    /**
     * The values go straight into Rectangle's x and y, which Rectangle's intersection test and the
     * sprite bounds treat as the lower-left corner.
     */
    public void init(float centerX, float centerY, float mWidth, float mHeight) {
        super.x = centerX;
        super.y = centerY;
        super.height = mHeight;
        super.width = mWidth;
        alive = true;
    }

    @Override
    public void reset() {
        alive = false;
    }

    @Override
    public int getScore(boolean masterSwitch, int masterMul) {
        // Integer division truncates toward zero: with masterMul 2 the penalty is -5, and with 3
        // it would be -3.
        return masterSwitch ? POINTS / masterMul : POINTS;
    }

    @Override
    public boolean crashRocket() {
        return true;
    }

    @Override
    public Color getColor() {
        return Color.BLACK;
    }

    @Override
    public void setYaxis(float position) {
        super.y = position;
    }

    @Override
    public float getYaxis() {
        return super.y;
    }

    @Override
    public boolean overlaps(Player player, AbstractGame game) {
        // While the player is invulnerable this returns false even when touching, so a brick only
        // registers a hit once per invulnerability window.
        if (player.isVulnerAble() && Intersector.overlaps(player, this)) {
            Gdx.input.vibrate(200);
            player.takeHealth();
            // Sends the remaining health to the activity so the life display stays in step.
            game.ga.setLives(player.getHealth());
            return true;
        }
        return false;
    }

    @Override
    public void draw(AbstractGame game, ITexturable textHolder,
                     AbstractScreen.STATE state, float animAlpha, Player player) {
        Sprite sprite = textHolder.get(TextureHolder.brick);
        // The cached sprite is shared by all bricks, so its bounds must be set right before each
        // draw.
        sprite.setBounds(x, y, width, height);
        // Bricks are drawn at 30% opacity while the player is invulnerable and cannot be hurt by
        // them.
        sprite.draw(game.batch, player.isVulnerAble() ? 1.0f : 0.3f);
    }

}
