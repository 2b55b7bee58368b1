/*
 * Contract for a disposable source of sprites looked up by string key.
 */
package cz.dalvenex.core.game.flow;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Disposable;

public interface ITexturable extends Disposable {

    /**
     * Interface fields are implicitly static and final; TextureHolder reads this key too.
     */
    final String player     = "player";

    public Sprite get(String type);

}
