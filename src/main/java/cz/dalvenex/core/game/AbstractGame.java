/*
 * Base for the games: holds the shared sprite batch, shape renderer, three fonts and the
 * background and evolution sprites that the screens draw with. create() must run before any screen
 * is built, since screens read WIDTH, HEIGTH and the fonts. A background image can be swapped in
 * later: loadBackground fetches it on a worker thread and hands it back to the render thread
 * through setBg. When a round ends, finishGame stops the current screen and saveStats adds the
 * round into the stored totals.
 */
package cz.dalvenex.core.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

import cz.dalvenex.core.evolution.Evolution;
import cz.dalvenex.core.image.CustomImageLoadingListener;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.prefs.Preferences;

/**
 * Abstract class to be used as basic class for all games
 */
public abstract class AbstractGame extends Game {

    /**
     * Screen size in pixels, captured in create(); both are zero until then.
     */
    public int HEIGTH;
    public int WIDTH;
    public SpriteBatch batch;
    public ShapeRenderer shapes;
    public BitmapFont smallFont;
    public BitmapFont largeFont;
    public BitmapFont mediumFont;
    public Sprite background = null;
    public Sprite evolution = null;
    /**
     * Read by the screens' Continue and Repeat buttons to decide whether the pause button comes
     * back.
     */
    public boolean pauseAble = true;
    public IGameActivity ga;
    public int masterMul;
    /**
     * Flipped by the Master buttons on both the loading screen and the game screens, which then
     * tell the activity.
     */
    public boolean masterMode;
    /**
     * dispose() calls analyzer.dispose(), so a subclass must set this before the game is disposed.
     */
    protected IAnalyzer analyzer;

    protected Preferences mPrefs;

    protected AbstractGame(IGameActivity ga, boolean master) {
        this.ga = ga;
        this.masterMode = master;
        this.mPrefs = ga.getPrefs();
    }

    @Override
    public void create() {
        this.batch = new SpriteBatch();
        this.shapes = new ShapeRenderer();
        background = new Sprite(new Texture(Gdx.files.internal("background.png")));
        // The evolution picture shown over the background depends on the accumulated score that
        // saveStats stores.
        Evolution.Level level = Evolution.getHighest(mPrefs.getInt("score"));
        evolution = new Sprite(new Texture(Gdx.files.internal("evolution/" + level.gameDrawable)));
        HEIGTH = Gdx.graphics.getHeight();
        WIDTH = Gdx.graphics.getWidth();
        background.setBounds(0, 0, WIDTH, HEIGTH);
        // Keeps the picture's aspect ratio at half the screen width; e.g. WIDTH 1080 and a 400x200
        // image give 540 * 200 / 400 = 270.
        float newHEIGHT = WIDTH / 2 * evolution.getHeight() / evolution.getWidth();
        evolution.setBounds(0, 0, WIDTH / 2, newHEIGHT);
        // Centred after sizing, since setCenterX and setCenterY use the current width and height.
        evolution.setCenterX(WIDTH / 2);
        evolution.setCenterY(HEIGTH / 2);
        FreeTypeFontGenerator regularGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/roboto.ttf"));
        FreeTypeFontGenerator lightGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/roboto-light.ttf"));

        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Font sizes scale with screen height by integer division; at 1920 px they come out as 68,
        // 106 and 174.
        parameter.size = HEIGTH / 28;
        smallFont = lightGenerator.generateFont(parameter);
        parameter.size = HEIGTH / 18;
        mediumFont = regularGenerator.generateFont(parameter);
        parameter.size = HEIGTH / 11;
        largeFont = regularGenerator.generateFont(parameter);

        regularGenerator.dispose(); // don't forget to dispose to avoid memory leaks!
        lightGenerator.dispose(); // don't forget to dispose to avoid memory leaks!

        smallFont.setColor(Color.WHITE);
        mediumFont.setColor(Color.WHITE);
        largeFont.setColor(Color.WHITE);
    }

    public abstract void renderLoadingInfo(float width, float height);

    public abstract void startLoading(LoadingScreen.LoadingHandler loadingHandler);

    /**
     * Must run on the render thread, since it issues GL calls; loadBackground posts it there.
     * Uploads the bitmap into a new RGBA texture, unbinds, then frees the old background texture
     * before swapping in the new one. A null bitmap leaves the background unchanged.
     */
    public void setBg(Bitmap blurred) {
        if (blurred != null) {
            Texture texture = new Texture(blurred.getWidth(), blurred.getHeight(), Pixmap.Format.RGBA8888);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, blurred, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            background.getTexture().dispose();
            background.setTexture(texture);
        }
    }

    /**
     * Expects batch.begin() to have been called; the screens call it between begin and end.
     */
    public void drawBackground() {
        if (background != null)
            background.draw(batch, 48.0f);
        else {
            Gdx.gl.glClearColor(0, 0, 0, 0);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }
        evolution.draw(batch, 48.0f);
    }

    public void loadBackground(Context ctx, final int coverId) {
        // These locals shadow the fields and are read from Gdx.graphics at call time.
        final int HEIGTH = Gdx.graphics.getHeight();
        final int WIDTH = Gdx.graphics.getWidth();
        final CustomImageLoadingListener imageListener = new CustomImageLoadingListener(ctx, WIDTH, HEIGTH) {
            @Override
            public void changeBg(String imageUri, final Bitmap blurred) {
                // Null results are dropped, so a failed load keeps the current background.
                if (blurred != null) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            AbstractGame.this.setBg(blurred);
                        }
                    });
                }
            }
        };
        // Cache loading runs off the render thread so the frame loop is not blocked while the
        // image loads.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                imageListener.loadFromCache(coverId, true);
            }
        });
        thread.start();
    }

    @Override
    public void dispose() {
        super.dispose();
        Utils.log(getClass(), "Disposing game");
        smallFont.dispose();
        largeFont.dispose();
        mediumFont.dispose();
        batch.dispose();
        shapes.dispose();
        background.getTexture().dispose();
        evolution.getTexture().dispose();
        analyzer.dispose();
    }

    public IAnalyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Acts only when the current screen is an AbstractScreen; saveStats() relies on that for its
     * cast. A game already over (by lives, then the song ends) is not counted again.
     */
    public void finishGame() {
        if (getScreen() != null && getScreen() instanceof AbstractScreen && ((AbstractScreen) getScreen()).state != AbstractScreen.STATE.finished) {
            ((AbstractScreen) getScreen()).finishGame();
            ga.hidePauseButton();
            // Runs after the screen is finished, so it reads the round's final score from the
            // activity.
            saveStats();
        }
    }

    public void setScore(int score) {
        ga.setScore(score);
    }

    public void renderAfterLoad(float width, float height) {
    }

    public abstract Actor getStartGameButton();

    /**
     * Adds this round into the stored totals: e.g. stored score 1000 plus a round of 250 gives
     * 1250; with best_score 300 it stays max(300, 250) = 300; songs_played rises by one and
     * time_played by the screen's songPosition.
     */
    public void saveStats() {
        int points = mPrefs.getInt("score");
        int duration = mPrefs.getInt("time_played");
        int played = mPrefs.getInt("songs_played");
        int bestScore = mPrefs.getInt("best_score");
        int gameScore = ga.getScore();
        mPrefs.putInt("score", points + gameScore);
        mPrefs.putInt("time_played", ((AbstractScreen) getScreen()).songPosition + duration);
        mPrefs.putInt("songs_played", played + 1);
        mPrefs.putInt("best_score", Math.max(bestScore, gameScore));
    }

}
