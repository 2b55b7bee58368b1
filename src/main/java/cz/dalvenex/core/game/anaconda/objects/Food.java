package cz.dalvenex.core.game.anaconda.objects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.anaconda.IDrawable;

/**
 * CLASS <b>Food.java</b>
 *
 * Object which represents main food in game
 */
public class Food extends Rectangle implements IDrawable {
    /**
     * {@link Boolean}	spawned return info whether food is spawned
     * {@link Integer}	eaten indicate how many time it was eaten if is eaten enough  (4 times) adds one to points
     */
    public boolean spawned = false;
    /**
     * Counts eats 0..3 within the current cycle; the fourth eat raises points.
     */
    public int eaten = 0;

    /**
     * {@link Vector3}	board var for board size
     * {@link Integer}	points current points for eating this food (modifier)
     * {@link Integer}	blockSize size in pixels of currently drawn food
     */
    private final Vector3 board;
    public int blockSize, points;

    /**
     * {@link Vector2}	position is calculated position for drawing food
     * {@link AbstractGame}	game
     */
    public final Vector2 position;
    private final AbstractGame game;

    /**
     * {@link Constructor}	<b>Food</b>
     *
     * @param board
     *            {@link Vector3}
     * @param game            {@link AbstractGame}
     */
    public Food(Vector3 board, AbstractGame game) {
        this.board = board;
        // Truncated to int, so a cell size z of 24 gives 20.
        this.blockSize = (int) (this.board.z * 5 / 6);
        this.position = new Vector2();
        this.resetPoints();
        this.game = game;
    }

    /**
     * Method <b>spawn()</b> which spawns food
     *
     * @param p
     *            {@link Player} anaconda
     */
    public void spawn(Player p) {
        // The random value lies in [0, n), so the cast gives a cell index from 0 to n-1. Only the
        // anaconda is avoided, not the extra food. Each retry recurses.
        this.position.set((int) MathUtils.random(0f, this.board.x), (int) MathUtils.random(0f, this.board.y));// save
                                                                                                            // spawned
                                                                                                            // position
        if (p.isAtPosition(this.position)) spawn(p);
        else this.spawned = true;
    }

    /**
     * Method <b>draw()</b> from {@link IDrawable}
     */
    @Override
    public void draw(Batch batch, ShapeRenderer shapes, AbstractGame game) {
        if (this.spawned) {
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            shapes.rect((this.position.x * this.board.z) + this.blockSize,
                    (this.position.y * this.board.z) + this.blockSize, this.board.z - this.blockSize * 2,
                    this.board.z - this.blockSize * 2);
            shapes.end();
            batch.begin();
            // The label uses getValue(), so it already includes the master multiplier.
            game.smallFont.draw(batch, String.valueOf(getValue()), (this.position.x * this.board.z),
                    ((this.position.y == this.board.y - 1 ? this.position.y - 1 : this.position.y + 1) * this.board.z)
                            + this.blockSize);
            batch.end();
        }
    }

    /**
     * Method <b>eat()</b> is triggered when food is eaten
     *
     * @return {@link Integer} returns number of points for being eaten
     */
    public int eat() {
        // Every fourth eat raises points by one. Starting from resetPoints(), successive calls
        // return 1, 1, 1, 2, 2, 2, 2, 3, and so on.
        if (this.eaten == 3) {
            this.eaten = 0;
            this.points++;
        } else this.eaten++;
        return getValue();
    }

    public int getValue() {
        // For example, points 3 with masterMul 2 gives 6.
        return this.game.masterMode ? this.points * this.game.masterMul : this.points;
    }

    /**
     * Method <b>resetPoints()</b> reset points to default state (1 value)
     */
    public void resetPoints() {
        // Clearing eaten as well restarts the four-eat cycle together with the base value.
        this.points = 1;
        this.eaten = 0;
    }
}
