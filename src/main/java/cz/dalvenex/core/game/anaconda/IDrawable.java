/*
 * Declares one draw method that renders an object with the sprite batch or shape renderer, given
 * the game.
 */
package cz.dalvenex.core.game.anaconda;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import cz.dalvenex.core.game.AbstractGame;

public interface IDrawable {
    public void draw(Batch batch, ShapeRenderer shapes, AbstractGame game);
}
