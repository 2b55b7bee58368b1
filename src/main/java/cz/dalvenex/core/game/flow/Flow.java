/*
 * Runs the "Flow" rhythm game on top of AbstractGame: it first shows a LoadingScreen, and during
 * loading it builds a TempoAnalyzer for the song and loads the cover as background. A touch on the
 * player-shaped start button then swaps in BaseScreen. It shares one TextureHolder with that
 * screen and frees it on dispose. When stats are saved, the round's score, play time and best
 * score are added to stored preferences.
 */
package cz.dalvenex.core.game.flow;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.AbstractScreen;
import cz.dalvenex.core.game.IGameActivity;
import cz.dalvenex.core.game.LoadingScreen;
import cz.dalvenex.core.game.TempoAnalyzer;
import cz.dalvenex.core.music.Song;

public class Flow extends AbstractGame {

    /**
     * Song being played; its coverId feeds the background and the analyzer reads the rest of it.
     */
    public Song mSong;

    /**
     * One texture cache, also handed to BaseScreen, so the same sprites back both the loading
     * preview and the game screen.
     */
    private TextureHolder textHolder;

    public Flow(Song song, IGameActivity ga, boolean master) {
        super(ga, master);
        mSong = song;
        pauseAble = false;
        textHolder = new TextureHolder();
        // Multiplier the obstacles apply when scoring with the master switch on: bonus dots give 2
        // and bricks give -10/2 = -5.
        masterMul = 2;

        // Three life slots, matching the Player's starting health of 3.
        ga.addLifeArea(3);
    }

    @Override
    public void create() {
        super.create();
        setScreen(new LoadingScreen(this));
    }

    public void onLoadingFinished() {
        setScreen(new BaseScreen(this, textHolder));
    }

    @Override
    public void startLoading(LoadingScreen.LoadingHandler handler) {
        initAnalyzer(handler);
        // The game activity is cast to an Android Context here, so ga must be an Activity or
        // another Context.
        loadBackground((Context) ga, mSong.coverId);
    }

    @Override
    public void render() {
        super.render();
    }

    @Override
    public void dispose() {
        super.dispose();
        textHolder.dispose();
    }

    @Override
    public void saveStats() {
        // Running totals: each value read back is added to or compared with this round. For
        // example, a stored score of 120 and a round of 30 give 150, and a stored best of 80 stays
        // 80.
        super.saveStats();
        int oldScore    = mPrefs.getInt("score_1");
        int oldPlayTime = mPrefs.getInt("time_played_1");
        int oldSongs    = mPrefs.getInt("songs_played_1");
        int oldBest     = mPrefs.getInt("best_score_1");

        int myScore  = ga.getScore();

        mPrefs.putInt("score_1",          oldScore + myScore);
        // The current screen is cast to AbstractScreen to read its songPosition, so stats must be
        // saved while such a screen is showing.
        mPrefs.putInt("time_played_1",    oldPlayTime + ((AbstractScreen)this.getScreen()).songPosition);
        mPrefs.putInt("songs_played_1",   oldSongs + 1);
        mPrefs.putInt("best_score_1",     Math.max(oldBest, myScore));
    }

    private void initAnalyzer(LoadingScreen.LoadingHandler updateHandler) {
        // The analyzer reports progress through the loading handler; init starts the work that the
        // LoadingScreen waits on.
        analyzer = new TempoAnalyzer(updateHandler, mSong, ga);
        analyzer.init();
    }

    @Override
    public void renderLoadingInfo(float width, float height) {
        mediumFont.drawWrapped(batch, "FLOW", 0, 9 * height / 10, width, BitmapFont.HAlignment.CENTER);
        smallFont.drawWrapped(batch, "Collect sound dots and avoid bricks!", 15, 4 * height / 5, width - 30, BitmapFont.HAlignment.CENTER);

        // FIXME fix values
        int radius = Gdx.graphics.getWidth() / 6;
        // "radius" is really the sprite's side length: on a 720 px wide display it is 120, so the
        // image is drawn 120×120 at x = 300, y = 60. That is the same rectangle as the start
        // button.
        batch.draw(textHolder.get(ITexturable.player), (Gdx.graphics.getWidth() / 2) - (radius / 2), (radius / 2), radius, radius);
    }

    @Override
    public void renderAfterLoad(float width, float height) {
        smallFont.drawWrapped(batch, "Hold to play!", 0, height / 4, width, BitmapFont.HAlignment.CENTER);
    }

    @Override
    public Actor getStartGameButton() {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        // The button reuses the cached player texture, so it looks like the preview drawn during
        // loading.
        style.up = new TextureRegionDrawable(new TextureRegion(textHolder.get(ITexturable.player)));

        ImageButton mContinue = new ImageButton(style);

        int radius = Gdx.graphics.getWidth() / 6;
        // These bounds match renderLoadingInfo, so the touch area sits exactly over the drawn
        // player image.
        mContinue.setBounds((Gdx.graphics.getWidth() / 2) - (radius / 2), (radius / 2), radius, radius);

        mContinue.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Flow.this.onLoadingFinished();
                ga.hideCloseButton();
                // This constructor sets pauseAble to false, so the pause button stays hidden
                // unless the flag is changed elsewhere.
                if (pauseAble) {
                    ga.showPauseButton();
                }
                // Returning true consumes the touch so the stage treats it as handled.
                return true;
            }
        });

        return mContinue;
    }


}
