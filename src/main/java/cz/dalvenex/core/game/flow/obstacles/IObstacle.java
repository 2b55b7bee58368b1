/*
 * Common contract for pooled falling objects: position on the y axis, collision with the Player,
 * scoring and drawing. Poolable's reset is what marks an instance free again.
 */
package cz.dalvenex.core.game.flow.obstacles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Pool;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.AbstractScreen;
import cz.dalvenex.core.game.flow.ITexturable;

public interface IObstacle extends Pool.Poolable {

    public boolean crashRocket();

    public void setYaxis(float position);

    public float getYaxis();

    public boolean overlaps(Player player, AbstractGame game);

    public int getScore(boolean masterSwitch, int masterMul);

    public Color getColor();

    public void draw(AbstractGame game, ITexturable textHolder,
                     AbstractScreen.STATE state, float animAlpha, Player player);

}
