/*
 * Caches sprites by key, loading each "flow/<key>.png" texture lazily on first request. Every
 * caller that asks for a key shares one Sprite instance.
 */
package cz.dalvenex.core.game.flow;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;

import java.util.HashMap;

public class TextureHolder implements ITexturable {

    public static final String dot = "dot";
    public static final String brick = "brick";
    public static final String bonus = "bonus";

    private HashMap<String, Sprite> textures;

    public TextureHolder() {
        textures = new HashMap<String, Sprite>();
    }

    @Override
    public Sprite get(String type) {
        // A miss loads the file and stores it, so each image is read from disk only once until
        // dispose.
        Sprite text = textures.get(type);
        if (text == null) {
            Texture texture = new Texture(Gdx.files.internal("flow/" + type + ".png"));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            text = new Sprite(texture);
            textures.put(type, text);
        }
        return text;
    }

    @Override
    public void dispose() {
        // Frees every loaded texture and then empties the map, so a later get loads the file
        // again.
        for (Sprite sprite : textures.values()) {
            sprite.getTexture().dispose();
        }
        textures.clear();
    }
}
