/*
 * Sets up the Anaconda game. On create it sizes a 20-column board to the screen, builds the player
 * and shows a loading screen, while startLoading runs the tempo analyzer and loads the song cover
 * as background. Once renderAfterLoad has run, a fling switches to BaseScreen for play, and
 * saveStats adds the run to stored totals.
 */
package cz.dalvenex.core.game.anaconda;

import android.content.Context;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.IGameActivity;
import cz.dalvenex.core.game.LoadingScreen;
import cz.dalvenex.core.game.TempoAnalyzer;
import cz.dalvenex.core.game.anaconda.objects.Player;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.other.Utils;

public class Anaconda extends AbstractGame {

    /**
     * x is the column count; create sets z to the cell size in pixels and y to the row count.
     */
    public final Vector3 board = new Vector3(20, 0, 0);
    public Song mSong;
    private boolean loading = true;
    private Player p;

    public Anaconda(Song song, IGameActivity iGameActivity, boolean master) {
        super(iGameActivity, master);
        mSong = song;
        // BaseScreen divides its step interval by this in master mode, so the snake moves twice as
        // often.
        masterMul = 2;
        iGameActivity.addLifeArea(2);
    }

    @Override
    public void create() {
        super.create();
        // If WIDTH is 1080, cells are 54 px, and a HEIGTH of 1920 gives floor(35.55) = 35 rows.
        board.z = WIDTH / (int) board.x;
        board.y = (int) Math.floor(HEIGTH / board.z);
        // The player must exist before the loading screen because renderLoadingInfo draws it.
        p = new Player(board);
        setScreen(new LoadingScreen(this, new GestureListener()));
    }

    public void onLoadingFinished() {
        setScreen(new BaseScreen(this, p));
    }

    @Override
    public void startLoading(LoadingScreen.LoadingHandler handler) {
        initAnalyzer(handler);
        // Casts ga to an Android Context, so the IGameActivity passed in must be one.
        loadBackground((Context) ga, mSong.coverId);
    }

    @Override
    public void render() {
        super.render();
    }

    @Override
    public void dispose() {
        Utils.log(getClass(), "Disposing");
        super.dispose();
    }

    @Override
    public void saveStats() {
        super.saveStats();
        int prevScore = mPrefs.getInt("score_2");
        int prevPlayed = mPrefs.getInt("time_played_2");
        int songsPlayed = mPrefs.getInt("songs_played_2");
        int bestScore = mPrefs.getInt("best_score_2");
        int score = ga.getScore();
        // Each stat is a running total across runs except best_score_2, which keeps the maximum:
        // best 40 and score 55 store 55.
        mPrefs.putInt("score_2", prevScore + score);
        mPrefs.putInt("time_played_2", prevPlayed + ga.getSongPosition());
        mPrefs.putInt("songs_played_2", songsPlayed + 1);
        mPrefs.putInt("best_score_2", Math.max(bestScore, score));
    }

    private void initAnalyzer(LoadingScreen.LoadingHandler handler) {
        analyzer = new TempoAnalyzer(handler, mSong, ga);
        analyzer.init();
    }

    @Override
    public void renderLoadingInfo(float WIDTH, float HEIGHT) {
        mediumFont.drawWrapped(batch, "ANACONDA", 0, 9 * HEIGHT / 10, WIDTH, BitmapFont.HAlignment.CENTER);
        smallFont.drawWrapped(batch, "Collect food!", 0, 4 * HEIGHT / 5, WIDTH, BitmapFont.HAlignment.CENTER);
        // The batch is open on entry; it is closed while the player draws and reopened so the
        // caller's own end still matches.
        batch.end();
        p.draw(batch, shapes, this);
        batch.begin();
    }

    @Override
    public void renderAfterLoad(float WIDTH, float HEIGHT) {
        smallFont.drawWrapped(batch, "Swipe to play!", 0, HEIGHT / 4, WIDTH, BitmapFont.HAlignment.CENTER);
        // Clearing this flag is what lets a fling start play.
        loading = false;
    }

    @Override
    public Actor getStartGameButton() {
        // No start button; play starts only through the fling handler below.
        return null;
    }

    /**
     * Only fling acts; every other handler returns false so the event passes on unhandled.
     */
    public class GestureListener implements GestureDetector.GestureListener {

        @Override
        public boolean touchDown(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean tap(float x, float y, int count, int button) {
            return false;
        }

        @Override
        public boolean longPress(float x, float y) {
            return false;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            if (!loading) {
                // BaseScreen's constructor installs its own input processor, so this listener
                // stops receiving input once play starts.
                onLoadingFinished();
                ga.hideCloseButton();
                if (pauseAble) {
                    ga.showPauseButton();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            return false;
        }

        @Override
        public boolean panStop(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean zoom(float initialDistance, float distance) {
            return false;
        }

        @Override
        public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
            return false;
        }
    }
}
