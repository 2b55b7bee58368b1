package cz.dalvenex.core.game.anaconda.objects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.anaconda.IDrawable;

/**
 * CLASS <b>ExtraFood.java</b>
 * 
 * Object which represents a special side food which automatically destroyed if not eaten by players.
 */
public class ExtraFood extends Rectangle implements IDrawable{
	/**
	 * {@link Boolean} spawned represents if current food is spawned or not
	 * {@link Long} spawnTime time from which this food was/should be be active
	 * {@link Long} duration duration (millis) for how long will extra that be active
	 */
	public boolean spawned = false;
	/**
	 * spawnTime starts at 0, so the 10 s gate in spawn() is already open until init() or reset()
	 * sets a real time. duration is in milliseconds.
	 */
	private long spawnTime = 0, duration = 10000;
	
	/**
	 * {@link Vector3} board var for board size
	 * {@link Integer} points current points for eating this food
	 * {@link Integer} blockSize size in pixels of currently drawn food
	 */
	private final Vector3 board;
	public int blockSize, points;
	
	/**
	 * {@link Vector2} position is calculated position for drawing food
	 * {@link AbstractGame} game
	 */
	public final Vector2 position;
	private AbstractGame game;
	
	
	/**
	 * {@link Constructor} <b>ExtraFood</b>
	 * @param board 		{@link Vector3}
	 * @param game 			{@link AbstractGame}
	 */
	public ExtraFood(Vector3 board, AbstractGame game) {
		this.board = board;
		// Truncated to int, so a cell size z of 24 gives 20.
		this.blockSize = (int) (this.board.z*5/6);
		this.position = new Vector2();
		this.resetPoints();
		this.game = game;
	}
	
	/**
	 * Method <b>spawn()</b> which spawns extra food is triggered interval based. If food is not spawned, it spawns it
	 * randomly on map. In case of potential collision between spawned position and anaconda or normal food it spawns again
	 * 
	 * @param p 	{@link Player} anaconda
	 * @param f 	{@link Food} normal food
	 */
	public void spawn(Player p, Food f){
		// Nothing spawns until 10000 ms have passed since spawnTime. init(), reset() and a
		// successful spawn each move spawnTime.
		if(TimeUtils.millis() - this.spawnTime < 10000) return;//check if interval for spawning extra food is triggered or not
		// MathUtils.random(0f, n) returns a value in [0, n), so the cast gives a cell index from 0
		// to n-1.
		this.position.set((int)MathUtils.random(0f, board.x), (int)MathUtils.random(0f, board.y));//save spawned position
		//prevent spawning on predators or food position
		if(p.isAtPosition(this.position) || f.position.x == this.position.x && this.position.y == f.position.y) spawn(p, f);
		else{//food is spawned, save food status and set timer
			spawned = true;
			this.spawnTime = TimeUtils.millis();
		}
	}
	
	/**
	 * Method <b>draw()</b> from {@link IDrawable}
	 */
	@Override
	public void draw (Batch batch, ShapeRenderer shapes, AbstractGame game){
		if(this.spawned){
			//draw only rectangle without of filling it
			shapes.begin(ShapeRenderer.ShapeType.Line);
			shapes.rect((this.position.x*this.board.z)+this.blockSize, (this.position.y*this.board.z)+this.blockSize,
				this.board.z - this.blockSize*2, this.board.z - this.blockSize*2
			);
			shapes.end();
			//draw score for current food above it
			batch.begin();
			game.smallFont.draw(
				batch,
				String.valueOf(points), 
				(this.position.x*this.board.z), 
				((this.position.y == this.board.y-1 ? this.position.y-1 : this.position.y+1)*this.board.z)+this.blockSize
			);
			batch.end();
		}
	}

	/**
	 * Method <b>eat()</b> is triggered when extra food is eaten
	 * @return {@link Integer} returns number of points for eating extra food
	 */
	public int eat(){
		int r = this.game.masterMode ? this.game.masterMul*this.points : this.points;
		reset();
		return r;
	}
	
	/**
	 * Method internal to reset extra food if it is eaten
	 */
	private void reset(){
		this.spawned = false;
		this.spawnTime = TimeUtils.millis();//set timer back for next extra food
		this.resetPoints();
		// (-1, -1) is off the board, so no cell comparison against position can match it.
		this.position.x = -1;
		this.position.y = -1;
	}
	
	/**
	 * Method <b>resetPoints()</b> reset points to default state (0 value)
	 */
	public void resetPoints(){
		this.points = 0;
	}
	
	/**
	 * Method <b>tick()</b> updates points from the remaining time and removes the food when its time runs out
	 */
	public void tick(){
		// Shows the remaining whole seconds plus one. For example, 2500 ms after spawning, (10000
		// - 2500) / 1000 + 1 = 8, and just before expiry it shows 1.
		if(spawned) points = (int)(1+(this.duration - TimeUtils.millis() + this.spawnTime)/1000);
		// When the food expires, reset() also restarts the 10 s wait before the next spawn.
		if(spawned && TimeUtils.millis() - this.spawnTime > this.duration) reset();
	}
	
	/**
	 * Method <b>pause()</b> pause game
	 */
	private long delta;
	public void pause(){
		// Stores the time elapsed since spawnTime, so resume() can rebuild spawnTime around the
		// pause.
		delta = TimeUtils.millis() - this.spawnTime;
	}
	
	/**
	 * Method <b>resume()</b> resume game
	 */
	public void resume(){
		// Shifts spawnTime so the paused interval is not counted. If 4000 ms had elapsed at pause,
		// 4000 ms have elapsed right after resume.
		this.spawnTime = TimeUtils.millis() - delta;
	}
	
	/**
	 * Method <b>init()</b> is used just when starting game
	 */
	public void init(){
		// The first extra food waits 10 s from game start rather than spawning at once.
		this.spawnTime = TimeUtils.millis();
	}
}
