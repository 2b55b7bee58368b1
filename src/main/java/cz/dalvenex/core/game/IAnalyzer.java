/*
 * A data source the game holds and disposes along with itself.
 */
package cz.dalvenex.core.game;

import com.badlogic.gdx.utils.Disposable;

public interface IAnalyzer extends Disposable {
    public void init();

    public Container getData();

    public static class Container {

    }

}
