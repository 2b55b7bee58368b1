/*
 * Base screen for a game round, driven by a STATE value. renderScreen clears the frame, hides
 * every overlay button, then dispatches on the state, so only the pause and finished branches
 * bring buttons back. Subclasses draw the idle and running states and reset their own round, while
 * pause(), the Continue and Repeat buttons and finishGame move the state between them. The pause
 * and game-over overlays share one layout built from the game's fonts, batch and shape renderer,
 * so the game's create() must have run before a screen is constructed.
 */
package cz.dalvenex.core.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import cz.dalvenex.core.other.Utils;

/**
 * This is the basic screen for all games
 */
public abstract class AbstractScreen implements Screen {

    private final static String GAMEOVER = "Game over";
    private final static String PAUSE = "PAUSE";
    private final static String REPEAT = "Repeat";
    private final static String SCORE = "Score";
    private final static String TIME = "Time";
    /**
     * Button textures are owned by the screen and freed in dispose().
     */
    protected final Texture buttonStyle;
    protected final Texture buttonStyleOn;
    private final float buttonWidth;
    private final float buttonHeight;
    protected AbstractGame game;
    /**
     * Starts running; afterPause and afterRestart are one-frame hand-offs back to running and
     * idle.
     */
    protected STATE state = STATE.running;
    protected TextButton mMaster;
    protected TextButton mChangeSong;
    protected TextButton mContinue;
    protected TextButton mRepeat;
    protected TextButton mGames;
    protected int score = 0;
    /**
     * Refreshed from the activity only on running frames, so the pause and game-over overlays show
     * the position at the last running frame.
     */
    public int songPosition;
    protected Stage mStage;

    protected AbstractScreen(AbstractGame game) {
        this.game = game;
        mStage = new Stage();
        buttonStyle = new Texture(Gdx.files.internal("button.png"));
        buttonStyle.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
        buttonStyleOn = new Texture(Gdx.files.internal("button_on.png"));
        buttonStyleOn.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
        // Button size follows the screen: e.g. WIDTH 1080 gives about 469.6 px wide, and the
        // height is three times the small font's "M".
        buttonWidth = game.WIDTH / 2.3f;
        buttonHeight = 3 * game.smallFont.getBounds("M").height;
        addButtons();
        // Both calls are needed to hide all five buttons: one covers Continue, the other Repeat,
        // and each hides the shared general buttons.
        disableButtons(true);
        disableButtonsFinished(true);
    }

    /**
     * Sets the finished state, which also stops pause() from replacing it; the game's finishGame
     * calls this before saving stats.
     */
    public void finishGame() {
        state = STATE.finished;
        game.ga.showCloseButton();
    }

    protected void renderScreen(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Everything is hidden each frame; renderPause and renderFinished reveal only their own
        // set afterwards.
        disableButtons(true);
        disableButtonsFinished(true);
        switch (state) {
            case idle:
                renderIdle(delta);
                break;
            case pause:
                renderPause();
                break;
            case running:
                songPosition = game.ga.getSongPosition();
                renderRunning(delta);
                break;
            case afterPause:
                renderAfterPause(delta);
                break;
            case finished:
                renderFinished();
                break;
            case afterRestart:
                renderAfterRestart(delta);
        }
    }

    /**
     * Default hand-off after Continue: resume running on the next frame. Subclasses may override
     * it to do work first.
     */
    protected void renderAfterPause(float delta) {
        state = STATE.running;
    }

    /**
     * Default hand-off after a restart: back to idle on the next frame.
     */
    protected void renderAfterRestart(float delta) {
        state = STATE.idle;
    }


    /**
     * Pause shows the general buttons plus Continue.
     */
    private void renderPause() {
        disableButtons(false);
        renderPauseScreen(false);
    }

    /**
     * Game over shows the general buttons plus Repeat.
     */
    private void renderFinished() {
        disableButtonsFinished(false);
        renderPauseScreen(true);
    }

    /**
     * Draws title, score and time through the batch, then the divider lines through the shape
     * renderer after the batch ends, since the two cannot be active together, and the stage last
     * so the buttons sit on top.
     */
    private void renderPauseScreen(boolean gameover) {
        game.batch.begin();
        game.drawBackground();
        game.mediumFont.drawWrapped(game.batch, gameover ? GAMEOVER : PAUSE, 0, game.HEIGTH - 50, game.WIDTH, BitmapFont.HAlignment.CENTER);
        // Left half holds the score, right half the time. With HEIGTH 1920 the labels sit at 1536
        // - 10 = 1526 and the values at 1280 + 10 = 1290, using integer arithmetic.
        game.smallFont.drawWrapped(game.batch, SCORE, 0, game.HEIGTH * 4 / 5 - 10, game.WIDTH / 2, BitmapFont.HAlignment.CENTER);
        game.largeFont.drawWrapped(game.batch, String.valueOf(score), 0, game.HEIGTH * 2 / 3 + 10, game.WIDTH / 2, BitmapFont.HAlignment.CENTER);
        game.smallFont.drawWrapped(game.batch, TIME, game.WIDTH / 2, game.HEIGTH * 4 / 5 - 10, game.WIDTH / 2, BitmapFont.HAlignment.CENTER);
        game.largeFont.drawWrapped(game.batch, Utils.formatTimeFromMillis(songPosition), game.WIDTH / 2, game.HEIGTH * 2 / 3 + 10, game.WIDTH / 2, BitmapFont.HAlignment.CENTER);
        game.batch.end();
        game.shapes.begin(ShapeRenderer.ShapeType.Line);
        // Vertical divider between the two columns, from the label row down to just below the
        // large values.
        game.shapes.line(game.WIDTH / 2, game.HEIGTH * 4 / 5, game.WIDTH / 2, game.HEIGTH * 2 / 3 - game.largeFont.getBounds("T").height);
        // Horizontal line along the top of the bottom strip that the Continue and Repeat buttons
        // fill.
        game.shapes.line(0, game.mediumFont.getBounds("C").height + 70, game.WIDTH, game.mediumFont.getBounds("C").height + 70);
        game.shapes.end();
        mStage.draw();
    }

    private void addButtons() {
        TextButtonStyle textStyle = new TextButtonStyle();
        textStyle.font = game.smallFont;
        textStyle.up = new TextureRegionDrawable(new TextureRegion(buttonStyle));
        TextButtonStyle checkedStyle = new TextButtonStyle();
        checkedStyle.font = game.smallFont;
        checkedStyle.up = new TextureRegionDrawable(new TextureRegion(buttonStyle));
        // Master uses a style whose checked and pressed looks use the "on" texture, so setChecked
        // shows the mode.
        checkedStyle.checked = checkedStyle.down = new TextureRegionDrawable(new TextureRegion(buttonStyleOn));
        mMaster = new TextButton("Master " + (game.masterMode ? "ON" : "OFF"), checkedStyle);
        // Buttons stack down from the middle with 30 px gaps: Master's bottom at HEIGTH/2 - 20,
        // Change song's top at HEIGTH/2 - 50, Change game's top at HEIGTH/2 - 80 - buttonHeight.
        mMaster.setBounds((game.WIDTH - buttonWidth) / 2, game.HEIGTH / 2 - 20, buttonWidth, buttonHeight);
        mMaster.center();
        mMaster.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same toggle as on the loading screen; both work on game.masterMode, so their
                // labels agree.
                game.masterMode = !game.masterMode;
                game.ga.setMaster(game.masterMode);
                mMaster.setText("Master " + (game.masterMode ? "ON" : "OFF"));
                mMaster.setChecked(game.masterMode);
            }
        });
        mMaster.setChecked(game.masterMode);
        mChangeSong = new TextButton("Change song", textStyle);
        mChangeSong.setBounds((game.WIDTH - buttonWidth) / 2, game.HEIGTH / 2 - 50 - buttonHeight, buttonWidth, buttonHeight);
        mChangeSong.center();
        mChangeSong.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.ga.changeSong();
            }
        });
        mGames = new TextButton("Change game", textStyle);
        mGames.setBounds((game.WIDTH - buttonWidth) / 2, game.HEIGTH / 2 - 80 - buttonHeight * 2, buttonWidth, buttonHeight);
        mGames.center();
        mGames.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.ga.changeGame();
            }
        });

        // Continue and Repeat have no background drawable, only text, and cover the same bottom
        // strip; only one is visible in a given state.
        TextButtonStyle mContinueStyle = new TextButtonStyle();
        mContinueStyle.font = game.smallFont;
        mContinue = new TextButton("Continue", mContinueStyle);
        mContinue.setBounds(0, 0, game.WIDTH, game.mediumFont.getBounds("C").height + 70);
        mContinue.center();
        mContinue.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Hands over to renderAfterPause on the next frame rather than resuming here.
                state = STATE.afterPause;
                game.ga.hideCloseButton();
                if (game.pauseAble)
                    game.ga.showPauseButton();
            }
        });

        mRepeat = new TextButton(REPEAT, mContinueStyle);
        mRepeat.setBounds(0, 0, game.WIDTH, game.mediumFont.getBounds("C").height + 70);
        mRepeat.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Does not set state itself; leaving the finished state is up to resetScreen.
                game.ga.resetSong();
                resetScreen();
                game.ga.hideCloseButton();
                if (game.pauseAble)
                    game.ga.showPauseButton();
            }
        });
        mStage.addActor(mMaster);
        mStage.addActor(mGames);
        mStage.addActor(mChangeSong);
        mStage.addActor(mRepeat);
        mStage.addActor(mContinue);
    }

    /**
     * Shared by both overlays, which is why hiding either set also hides these.
     */
    private void disableGeneralButtons(boolean disable) {
        mMaster.setVisible(!disable);
        mGames.setVisible(!disable);
        mChangeSong.setVisible(!disable);
    }

    private void disableButtons(boolean disable) {
        disableGeneralButtons(disable);
        mContinue.setVisible(!disable);
    }

    private void disableButtonsFinished(boolean disable) {
        disableGeneralButtons(disable);
        mRepeat.setVisible(!disable);
    }

    protected abstract void renderRunning(float delta);

    protected abstract void renderIdle(float delta);

    protected abstract void resetScreen();

    /**
     * A finished game keeps its game-over overlay; otherwise the song is paused and the pause
     * overlay takes over from the next frame.
     */
    @Override
    public void pause() {
        if (state != STATE.finished) {
            game.ga.showCloseButton();
            game.ga.hidePauseButton();
            state = STATE.pause;
            game.ga.pauseSong();
        }
    }

    @Override
    public void dispose() {
        buttonStyle.dispose();
        buttonStyleOn.dispose();
        mStage.dispose();
    }

    /**
     * pause and finished show overlays; afterPause and afterRestart last one frame before
     * returning to running and idle by default.
     */
    public enum STATE {
        pause,
        finished,
        running,
        afterPause,
        idle,
        afterRestart
    }
}
