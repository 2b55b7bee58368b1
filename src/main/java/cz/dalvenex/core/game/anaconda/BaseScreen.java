/*
 * Runs the Anaconda play screen, where the snake steps on a timer whose interval comes from the
 * tempo analyzer's current threshold. Each running frame moves the snake, respawns food and extra
 * food, and checks whether they are eaten. Input goes first to the player's gesture detector and
 * then to the stage. The restart, idle and pause states draw the board with a prompt and leave
 * that state on any touch. Losing a life resets the snake, and running out of health finishes the
 * game.
 */
package cz.dalvenex.core.game.anaconda;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;

import cz.dalvenex.core.game.AbstractScreen;
import cz.dalvenex.core.game.IAnalyzer;
import cz.dalvenex.core.game.TempoAnalyzer;
import cz.dalvenex.core.game.anaconda.objects.ExtraFood;
import cz.dalvenex.core.game.anaconda.objects.Food;
import cz.dalvenex.core.game.anaconda.objects.Player;

public class BaseScreen extends AbstractScreen {

    private static final float lowerBound = 0.05f;
    private static final float upperBound = 0.15f;
    private static final float threshUpperBound = 10f;
    private static final float threshLowerBound = 0.5f;
    public final Player player;
    private static String tapToStart = "Swipe to start ->";
    private final OrthographicCamera camera;
    private final Vector3 board;
    private final Food food;
    private final ExtraFood extraFood;
    private float thresh = 1;
    /**
     * Seconds gathered since the snake last moved, compared against limit.
     */
    private float time = 0;
    private float limit = 0;
    private IAnalyzer analyzer;

    public BaseScreen(Anaconda anaconda, Player anacondaPlayer) {
        super(anaconda);
        game.ga.addPauseButton();
        board = anaconda.board;
        player = anacondaPlayer;
        food = new Food(anaconda.board, anaconda);
        extraFood = new ExtraFood(anaconda.board, anaconda);
        camera = new OrthographicCamera();
        camera.setToOrtho(false, game.WIDTH, game.HEIGTH);
        InputMultiplexer im = new InputMultiplexer();
        // The multiplexer offers each event to the player's gestures before the stage and stops at
        // the first processor that handles it.
        im.addProcessor(new GestureDetector(player.getGestureListener()));
        im.addProcessor(mStage);
        Gdx.input.setInputProcessor(im);
        analyzer = game.getAnalyzer();
        // Play begins at once: on construction the song starts and the state becomes running.
        startGame();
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
        super.pause();
        extraFood.pause();
    }

    @Override
    public void resume() {

    }

    @Override
    protected void renderAfterRestart(float delta) {
        renderBasic();
        game.batch.begin();
        game.smallFont.draw(game.batch, tapToStart, (player.head.x * board.z) - game.smallFont.getBounds(tapToStart).width / 2, player.head.y * board.z + board.z + 30);
        game.batch.end();

        // The touch is polled each frame, so a tap or a held finger starts play, not only a swipe.
        if (Gdx.input.isTouched()) {
            game.ga.playSong();
            state = STATE.running;
        }
    }

    @Override
    protected void renderIdle(float delta) {
        renderBasic();

        game.batch.begin();
        game.smallFont.draw(game.batch, tapToStart, (player.head.x * board.z) - game.smallFont.getBounds(tapToStart).width / 2, player.head.y * board.z + board.z + 30);
        game.batch.end();

        if (Gdx.input.isTouched()) {
            startGame();
        }
    }

    public void startGame() {
        game.ga.startSong();
        state = STATE.running;
        extraFood.init();
    }

    @Override
    protected void renderAfterPause(float delta) {
        renderBasic();
        game.batch.begin();
        game.smallFont.draw(game.batch, tapToStart, (player.head.x * board.z) - game.smallFont.getBounds(tapToStart).width / 2, player.head.y * board.z + board.z + 30);
        game.batch.end();

        if (Gdx.input.isTouched()) {
            resumeGame();
        }
    }

    @Override
    protected void resetScreen() {
        state = STATE.afterRestart;
        score = 0;
        game.setScore(score);
        // Clearing the spawned flags makes both foods respawn on the next running frame.
        food.spawned = false;
        extraFood.spawned = false;
        player.reset(true);
        game.ga.resetLifeArea();
    }

    @Override
    public void render(float delta) {
        renderScreen(delta);
    }

    private void renderBasic() {
        game.batch.begin();
        game.drawBackground();
        game.batch.end();
        player.draw(game.batch, game.shapes, game);
        food.draw(game.batch, game.shapes, game);
        extraFood.draw(game.batch, game.shapes, game);
    }

    @Override
    protected void renderRunning(float delta) {
        renderBasic();

        // The cast needs the game's analyzer to be a TempoAnalyzer, which Anaconda sets up.
        thresh = ((TempoAnalyzer.Container) analyzer.getData()).thresh;
        time += delta;
        // Clamped to 0.5–10, the interval below runs from about 0.145 s at 0.5, since (1 -
        // 0.5·9.5/100)·0.1 + 0.05 ≈ 0.145, down to 0.055 s at 10.
        thresh = (thresh > threshUpperBound) ? threshUpperBound : (thresh < threshLowerBound) ? threshLowerBound : thresh;
        // louder music gives a shorter step interval, between lowerBound and upperBound
        limit = ((1f - (thresh * (threshUpperBound - threshLowerBound) / 100)) * (upperBound - lowerBound)) + lowerBound;
        if (game.masterMode) {
            // With masterMul 2 this halves the interval, to about 0.0275–0.0725 s.
            limit /= game.masterMul;
        }

        if (time > limit) {
            // A false return from moveAnaconda costs a life: food points are reset, the snake is
            // reset with false and the lives display is updated. At zero health or less the game
            // ends.
            if (!player.moveAnaconda(delta)) {
                food.resetPoints();
                player.reset(false);
                player.takeHealth();
                game.ga.setLives(player.getHealth());
                if (player.getHealth() <= 0) {
                    game.finishGame();
                }
            }
            // Resetting to 0 drops any overshoot past limit, so each step waits at least one full
            // interval.
            time = 0;
        }
        extraFood.tick();
        if (!food.spawned) {
            food.spawn(player);
        }
        // Food is spawned first and passed in, so extra food spawns with the current food already
        // placed.
        if (!extraFood.spawned) {
            extraFood.spawn(player, food);
        }
        if (player.head.equals(food.position)) {
            score += food.eat();
            game.setScore(score);
            // Clearing spawned here makes the food respawn on the next frame.
            food.spawned = false;
            player.eat();
        }
        // Only extra food that has come can be eaten; eat() clears its spawned flag itself.
        if (extraFood.spawned && player.head.equals(extraFood.position)) {
            score += extraFood.eat();
            game.setScore(score);
            player.eat();
        }
    }

    /**
     * Pairs with pause, which also pauses the extra food.
     */
    public void resumeGame() {
        state = STATE.running;
        game.ga.playSong();
        extraFood.resume();
    }
}
