package cz.dalvenex.core.game.anaconda.objects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.anaconda.IDrawable;

/**
 * CLASS <b>Player.java</b>
 * 
 * Main character in this game
 */
public class Player implements IDrawable{
	public DIRECTION direction;
	
	/**
	 * {@link Integer} 				health represents health of anaconda
	 * {@link Integer} 				initLen men initial body part of anaconda
	 * {@link Array<Vector2>}			body which represents position of whole body
	 * {@link Vector2}				herad main head position
	 */
	private int health, initLen = 2;
	public Array<Vector2> body = new Array<Vector2>(initLen);
	public Vector2 head = new Vector2();
	
	/**
	 * {@link Vector3} board 		Represents board size
	 * {@link Integer} blockSize  	Represents block size in pixels which are drawn
	 * {@link GestureListener} gestureListener 	Listener listening on gestures from touchpad
	 */
	private final Vector3 board;
	private final int blockSize;
	private GestureListener gestureListener;
	
	/**
	 * {@link Constructor} <b>Player</b>
	 * 
	 * @param 	board  {@link Vector3}
	 */
	public Player(Vector3 board){
		this.board = board;
		this.blockSize = (int)(this.board.z*5/6);
		this.gestureListener = new GestureListener();
		reset(true);
	}
	
	/**
	 * Method <b>getGestureListener()</b> returns listener for game
	 * @return	{@link GestureListener} gestureListener
	 */
	public GestureDetector.GestureListener getGestureListener(){
		return this.gestureListener;
	}
	
	/**
	 * Method <b>reset()</b> reset anaconda body and sets main head position to middle
	 * of map. Direction is set to right.
	 * 
	 * @param 	resetHealth  {@link Boolean} should reset also health or not
	 */
	public void reset(boolean resetHealth){
		this.body.clear();
		// The head starts at half width and one eighth height. ceil rounds up odd sizes, so a 21 x
		// 40 board gives (11, 5).
		head.set((int)Math.ceil((this.board.x/2)), (int)Math.ceil((this.board.y/8)));
		// With false, the remaining health is kept and only the body and position restart.
		if(resetHealth) health = 2;
		for(int i = 0; i < this.initLen; i++)
			this.body.add(new Vector2(this.head.x-i-1, this.head.y));
		this.direction = DIRECTION.right;
	}
	
	public void eat(){
		// Needs at least two segments; reset() always builds initLen = 2.
		Vector2 last = body.get(this.body.size-1);
		Vector2 last2 = body.get(this.body.size-2);
		int x = (int)(Math.abs(last2.x) - Math.abs(last.x));
		int y = (int)(Math.abs(last2.y) - Math.abs(last.y));
		
		// The new tail extends the line from the second-last segment through the last one. With
		// last2 at (8, 5) and last at (7, 5), the step is (1, 0) and the new tail is (6, 5).
		this.body.add(new Vector2(last.x-x, last.y-y));
	}
	
	/**
	 * Method <b>draw()</b> easy way to draw anaconda
	 * 
	 * @param batch {@link Batch}
	 */
	@Override
	public void draw(Batch batch, ShapeRenderer shapes, AbstractGame game){	
		shapes.begin(ShapeRenderer.ShapeType.Filled);
		shapes.rect(
			(this.head.x*this.board.z)+this.blockSize, (this.head.y*this.board.z)+this.blockSize,
			this.board.z - this.blockSize*2, this.board.z - this.blockSize*2
		);
		for(Vector2 v : this.body)
			shapes.rect(
				(v.x*this.board.z)+this.blockSize, (v.y*this.board.z)+this.blockSize,
				this.board.z - this.blockSize*2, this.board.z - this.blockSize*2
			);
		shapes.end();
	}	
	
	/**
	 * Method <b>changeDirection()</b> change direction anaconda takes on next move
	 * 
	 * @param newDir		{@link DIRECTION} newDir
	 */
	public void changeDirection(DIRECTION newDir){
		this.direction = newDir;
	}
	
	/**
	 * Method <b>moveAnaconda()</b> move anaconda into determined one. If this move causes that
	 * anaconda touch itself it returns false to notify client that anaconda dies.
	 * 
	 * @param delta 	{@link Float}
	 * @return 			{@link Boolean} boolean true (succesfully move body) or false (bite itself)
	 */
	public boolean moveAnaconda(float delta){
		// getVector() returns the enum's shared vector, so it is only read here and never
		// modified.
		float x = this.head.x + this.direction.getVector().x;
		float y = this.head.y + this.direction.getVector().y;
		
		// The move wraps around the edges. x = -1 becomes board.x - 1, and x = board.x becomes 0.
		if(x < 0) x = this.board.x-1;
		if(x > this.board.x-1) x = 0;
		if(y < 0) y = this.board.y-1;
		if(y > this.board.y-1) y = 0;
		
		// The check runs before the body shifts, so moving into the cell the tail currently holds
		// counts as a hit.
		if(selfHit(x, y)) return false;
		
		// The body is copied tail-first, so each segment takes its predecessor's old position
		// before that position is overwritten. Segment 0 then takes the old head.
		for(int i = this.body.size-1; i > 0; i--)
			this.body.get(i).set(this.body.get(i-1));
		this.body.get(0).set(this.head);
		this.head.set(x, y);
		return true;//successfully move body
	}
	
	/**
	 * Method helper <b>selfHit()</b> this moethod is used only internally to check whether anaconda hit itself or not
	 * 
	 * @param x	{@link Float} expected x
	 * @param y	{@link Float} expected 
	 * @return returns True if hit or not
	 */
	private boolean selfHit(float x, float y){
		for(Vector2 v : this.body)
			if(v.x == x && v.y == y) return true;
		return false;
	}
	
	/**
	 * Method <b>takeHealth()</b> subtracts one health
	 */
	public void takeHealth(){
		health--;
	}
	
	/**
	 * Method <b>getHealth()</b> returns health of anaconda
	 * @return {@link Integer} health
	 */
	public int getHealth(){
		return health;
	}
	
	/**
	 * Method <b>isAtPosition</b> return true if is anaconda else false
	 * @param 	position {@link Vector2} position
	 * @return 	{@link Boolean}
	 */
	public boolean isAtPosition(Vector2 position){
		// Vector2.equals compares exact floats, so positions must hold whole cell indices.
		if(!head.equals(position)){//check head of anaconda
			for(Vector2 v : body)
				if(v.equals(position)) return true;
		}
		else return true;
		return false;
	}
	
	public boolean isAtPosition(float x, float y){
		// Allocates a new Vector2 on every call.
		return isAtPosition(new Vector2(x, y));
	}
	
	/**
	 * import <b>DIRECTION</b> enums with vector geometry values and acronyms
	 *
	 */
	public enum DIRECTION{
		/**
		 * up is +y and down is -y on the board grid.
		 */
		up(new Vector2(0, 1)), down(new Vector2(0, -1)), left(new Vector2(-1, 0)), right(new Vector2(1, 0));
		
		private Vector2 direction;
		DIRECTION(Vector2 vector){
			direction = vector;
		}
		
		public Vector2 getVector(){
			return direction;
		}
	}
	
	
	/**
	 ******************************************************************
	 * 
	 * Class <b>GestureListener</b> - this private class is called especially just for this class as listener.
	 * it lis only for getting current input for changing directions of snake.
	 * 
	 ********************************************************************
	 */
	public class GestureListener implements com.badlogic.gdx.input.GestureDetector.GestureListener{
		@Override
		public boolean touchDown(float x, float y, int pointer, int button) {
			// Returning false leaves unused gestures to other processors.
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
			// The dominant axis decides the direction. A turn straight back into the current
			// direction is ignored.
			if(Math.abs(velocityX) > Math.abs(velocityY)){//horizontal
				if(velocityX > 0){//right
					if(direction != DIRECTION.left) changeDirection(DIRECTION.right);
				}
				else if(velocityX < 0){//left
					if(direction != DIRECTION.right) changeDirection(DIRECTION.left);
				}
			}
			else{//vertical
				// libGDX reports fling velocity in screen coordinates, where positive y points
				// down the screen.
				if(velocityY > 0){//down
					if(direction != DIRECTION.up) changeDirection(DIRECTION.down);
				}
				else if(velocityY < 0){//up
					if(direction != DIRECTION.down) changeDirection(DIRECTION.up);
				}
			}
			// Returns true even when the direction did not change, so every fling is consumed
			// here.
			return true;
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
		public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2,
				Vector2 pointer1, Vector2 pointer2) {
			return false;
		}
	}
}
