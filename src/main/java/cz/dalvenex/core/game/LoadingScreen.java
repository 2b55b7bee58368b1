/*
 * Screen shown while a game loads its data. The constructor routes input to the stage and an
 * optional gesture listener, then asks the game to start loading with a LoadingHandler whose two
 * callbacks set the progress and the finished flag that render reads. Until finish() the frame
 * shows the percentage and hides the game's start button; afterwards the button appears and the
 * game's after-load drawing runs. The Master and Change game buttons stay visible throughout.
 */
package cz.dalvenex.core.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * This is the basic loading screen for all games
 */
public class LoadingScreen implements Screen {

    /**
     * Percentage as reported by the loader, drawn as given without clamping.
     */
    private int progress = 0;
    private TextButton mChangeGame;
    /**
     * The game's start button; may be null, in which case none is shown.
     */
    private Actor mContinue;
    private TextButton mMasterMode;
    private boolean loadFinished = false;

    private AbstractGame game;
    private Stage mStage;
    private final int height;
    private final int width;
    private Texture buttonStyle;
    private Texture buttonStyleOn;
    private final float buttonWidth;
    private final float buttonHeight;

    public LoadingScreen(AbstractGame game) {
        this(game, null);
    }

    public LoadingScreen(AbstractGame game, GestureDetector.GestureListener gestureListener) {
        this.game = game;
        mStage = new Stage();
        // The stage comes first, so touches a button handles are not passed on to the gesture
        // detector.
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(mStage);
        if (gestureListener != null) {
            inputMultiplexer.addProcessor(new GestureDetector(gestureListener));
        }
        Gdx.input.setInputProcessor(inputMultiplexer);
        // Loading starts before the buttons exist; callbacks arriving this early only set the
        // progress and finished fields.
        this.game.startLoading(new LoadingHandler());
        height = Gdx.graphics.getHeight();
        width = Gdx.graphics.getWidth();
        buttonStyle = new Texture(Gdx.files.internal("button.png"));
        buttonStyle.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
        buttonStyleOn = new Texture(Gdx.files.internal("button_on.png"));
        buttonStyleOn.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
        buttonWidth = width / 2.3f;
        // Same sizing as the game screens; game.smallFont must exist, so the game's create() has
        // to have run.
        buttonHeight = 3 * game.smallFont.getBounds("M").height;
        addButtons();
        addGeneralButtons();
    }

    private void addGeneralButtons() {
        TextButtonStyle style = new TextButtonStyle();
        style.font = game.smallFont;
        style.up = new TextureRegionDrawable(new TextureRegion(buttonStyle));
        // Checked and pressed looks use the "on" texture so the button reflects master mode.
        style.checked = style.down = new TextureRegionDrawable(new TextureRegion(buttonStyleOn));
        mMasterMode = new TextButton("Master " + (game.masterMode ? "ON" : "OFF"), style);
        mMasterMode.setBounds((width - buttonWidth) / 2, height / 2 - 20, buttonWidth, buttonHeight);
        mMasterMode.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.masterMode = !game.masterMode;
                game.ga.setMaster(game.masterMode);
                mMasterMode.setText("Master " + (game.masterMode ? "ON" : "OFF"));
                mMasterMode.setChecked(game.masterMode);
            }
        });
        mMasterMode.setChecked(game.masterMode);

        TextButtonStyle secondStyle = new TextButtonStyle();
        secondStyle.font = game.smallFont;
        secondStyle.up = new TextureRegionDrawable(new TextureRegion(buttonStyle));
        mChangeGame = new TextButton("Change game", secondStyle);
        // Placed 30 px below the Master button, matching the game screens' layout.
        mChangeGame.setBounds((width - buttonWidth) / 2, height / 2 - 50 - buttonHeight, buttonWidth, buttonHeight);
        mChangeGame.center();
        mChangeGame.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.ga.changeGame();
            }
        });
        mStage.addActor(mMasterMode);
        mStage.addActor(mChangeGame);
    }

    /**
     * Null-safe because the game may not provide a start button.
     */
    private void disableButtons(boolean disable) {
        if (mContinue != null)
            mContinue.setVisible(!disable);
    }

    private void addButtons() {
        mContinue = game.getStartGameButton();
        if (mContinue != null)
            mStage.addActor(mContinue);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // renderLoadingInfo and renderAfterLoad are called inside an open batch, so
        // implementations must not begin or end it themselves.
        game.batch.begin();
        game.drawBackground();
        game.renderLoadingInfo(width, height);
        if (loadFinished) {
            disableButtons(false);
            game.renderAfterLoad(width, height);
        } else {
            disableButtons(true);
            // The percentage sits at a quarter of the height, e.g. 480 on a 1920 px screen.
            game.smallFont.drawWrapped(game.batch, progress + "%", 0, height / 4, width, BitmapFont.HAlignment.CENTER);
        }
        game.batch.end();
        // The stage is drawn after the batch ends, so the buttons appear over the loading art.
        mStage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
        mStage.dispose();
        buttonStyle.dispose();
        buttonStyleOn.dispose();
    }

    /**
     * Callbacks handed to the game's startLoading; they only set the fields that the next render
     * reads.
     */
    public class LoadingHandler {
        public void progressChange(int progress) {
            LoadingScreen.this.progress = progress;
        }

        public void finish() {
            loadFinished = true;
        }
    }
}
