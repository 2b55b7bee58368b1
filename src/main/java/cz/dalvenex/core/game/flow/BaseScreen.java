/*
 * Runs a three-lane falling-obstacle game: the player's circle follows the finger while pooled
 * bricks and bonus points scroll down at a speed set by the tempo analyzer's threshold and the
 * master multiplier. Each running frame draws the scene and moves the player. It then adds the
 * scrolled distance to decide when a new row spawns, and moves every obstacle, scoring overlaps
 * and recycling those that are hit or leave the screen. Lifting the finger pauses play; the
 * restart, idle and pause states wait for a touch on the player circle.
 */
package cz.dalvenex.core.game.flow;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.AbstractScreen;
import cz.dalvenex.core.game.IAnalyzer;
import cz.dalvenex.core.game.TempoAnalyzer;
import cz.dalvenex.core.game.flow.obstacles.BonusPoints;
import cz.dalvenex.core.game.flow.obstacles.Brick;
import cz.dalvenex.core.game.flow.obstacles.IObstacle;
import cz.dalvenex.core.game.flow.obstacles.ObstacleMover;
import cz.dalvenex.core.game.flow.obstacles.Player;
import cz.dalvenex.core.other.Utils;

import java.util.Iterator;

/**
 * 
 * CLASS <b>BaseScreen.java</b>
 * 
 * Main screen for the game
 */
public class BaseScreen extends AbstractScreen{
	
	private static String tapToStart = "Hold to play ->";
	/**
	 * Pools reuse freed bricks and bonus points instead of allocating per row; each obtained
	 * object is reinitialised with init before it is added.
	 */
	private final Pool<Brick> brickPool = new Pool<Brick>(){
		@Override
		protected Brick newObject(){
			return new Brick();
		}
	};
	
	private final Pool<BonusPoints> bonusPointPool = new Pool<BonusPoints>(){
		@Override
		protected BonusPoints newObject(){
			return new BonusPoints();
		}
	};
	private TextureHolder textureHolder;
	/**
	 * Base scroll speed in pixels per second, 135, later multiplied by thresh and the frame delta.
	 */
	private final float MOVE_SPEED = 3 * 45;
	private final int LINES = 3, LINE_SPACE = 20, LINE_LENGTH = 15;
	/**
	 * A new row spawns after every HEIGTH / 2.3 pixels of scrolling, for example about 348 pixels
	 * on an 800-pixel screen.
	 */
	private final float ROW_PER_SCREEN = 2.3f;
	/**
	 * Speed factor: the analyzer threshold, times masterMul in master mode; reset to 1 on restart.
	 */
	private float thresh = 1;
	private float lineStart;
	private final int[] lines = new int[LINES];
	private final int lineWidth;
	private float lastDropTime;
	private final Array<IObstacle> obstacles;
	private final ObstacleMover om = new ObstacleMover();
	private final OrthographicCamera camera;
	private final Player player;
	private IAnalyzer analyzer;
	
	private float time = 0;

	public BaseScreen(AbstractGame gam, TextureHolder textHolder){
		super(gam);
		lineStart = game.HEIGTH;
		Utils.log(getClass(), "NEW GAME SCREEN");
		this.textureHolder = textHolder;
		// Integer lane width and each lane's left edge; with WIDTH 480 this gives 160 and {0, 160,
		// 320}, and lines[1] and lines[2] are where the dashed separators are drawn.
		lineWidth = game.WIDTH / LINES;
		for(int i = 0; i < LINES; i++)
			lines[i] = lineWidth * i;
		this.camera = new OrthographicCamera();
		camera.setToOrtho(false, game.WIDTH, game.HEIGTH);
		this.player = new Player();
		player.radius = this.lineWidth / 4;
		resetplayer();
		Gdx.input.setInputProcessor(this.mStage);
		analyzer = game.getAnalyzer();
		obstacles = new Array<IObstacle>();
		lastDropTime = 0;
		// startGame sets the state to running, so a new screen starts playing at once.
		startGame();
	}

	private void spawnObstacles(){
		int total = 0;
		for(int i = 0; i < LINES; i++){
			// MathUtils.random(int, int) includes both ends, so each lane draws 0, 1 or 2 with
			// equal chance; total sums these, so it equals 4 only in the third lane after two
			// bricks.
			int res = MathUtils.random(OBSTACLE_TYPES.empty, OBSTACLE_TYPES.harm);
			// after two bricks in this row the remaining line never gets a brick
			if(res == OBSTACLE_TYPES.harm && total != 4){
				Brick obstacle = brickPool.obtain();
				// Centres a brick two thirds of the lane wide: for lineWidth 160 the width is 106
				// and the offset is (160 - 106) / 2 = 27.
				obstacle.init(lines[i] + (lineWidth - (lineWidth * 2 / 3)) / 2, (game.HEIGTH - lineWidth / 16), lineWidth * 2 / 3, 30);
				obstacles.add(obstacle);
			} else{
				// When the third lane is denied a brick, it still gets a bonus with a 50% chance,
				// even if it rolled empty.
				if(res == OBSTACLE_TYPES.bonus || total == 4 && MathUtils.random(0, 1) == 1){
					BonusPoints obstacle = bonusPointPool.obtain();
					obstacle.init(lines[i] + lineWidth / 2, game.HEIGTH, lineWidth / 8);
					obstacles.add(obstacle);
				}
			}
			total += res;
		}
		// Setting zero rather than subtracting the threshold drops any overshoot, so rows are
		// spaced by at least the threshold.
		lastDropTime = 0;
	}

	@Override
	public void resize(int width, int height){
	}

	@Override
	public void show(){
	}

	@Override
	public void hide(){
	}

	/**
	 * Obstacles of any other type are not returned to a pool.
	 */
	private void freeObstacle(IObstacle o){
		if(o instanceof Brick){
			brickPool.free((Brick) o);
		} else if(o instanceof BonusPoints){
			bonusPointPool.free((BonusPoints) o);
		}
	}

	@Override
	protected void renderAfterRestart(float delta){
		renderBasic(delta);
		game.batch.begin();
		game.smallFont.draw(game.batch, tapToStart, player.x - game.smallFont.getBounds(tapToStart).width - player.radius - 10,
				player.y + 10);
		game.batch.end();

		if(Gdx.input.isTouched()){
			Vector3 touchPos = new Vector3();
			touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
			camera.unproject(touchPos);
			// The touch is converted to world coordinates first, so the hit test matches the
			// camera's WIDTH by HEIGTH view.
			if(player.contains(touchPos.x, touchPos.y)){
				game.ga.playSong();
				state = STATE.running;
			}
		}
	}

	@Override
	protected void renderIdle(float delta){
		game.batch.begin();
		game.smallFont.draw(game.batch, tapToStart, player.x - game.smallFont.getBounds(tapToStart).width - player.radius - 10,
				player.y + 10);
		game.batch.end();

		if(Gdx.input.isTouched()){
			Vector3 touchPos = new Vector3();
			touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
			camera.unproject(touchPos);
			if(player.contains(touchPos.x, touchPos.y)){
				// From idle the song is started with startSong, while the restart state calls
				// playSong.
				startGame();
			}
		}
	}

	private void startGame(){
		game.ga.startSong();
		state = STATE.running;
	}

	@Override
	protected void renderAfterPause(float delta){
		renderBasic(delta);
		game.batch.begin();
		game.smallFont.draw(game.batch, tapToStart, player.x - game.smallFont.getBounds(tapToStart).width - player.radius - 10,
				player.y + 10);
		game.batch.end();

		if(Gdx.input.isTouched()){
			Vector3 touchPos = new Vector3();
			touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
			camera.unproject(touchPos);
			if(player.contains(touchPos.x, touchPos.y)){
				resumeGame();
			}
		}
	}

	@Override
	public void resetScreen(){
		// Each obstacle is removed from the array and handed back to its pool so later rows can
		// reuse it.
		Iterator<IObstacle> iter = obstacles.iterator();
		while(iter.hasNext()){
			IObstacle obstacle = iter.next();
			freeObstacle(obstacle);
			iter.remove();
		}
		thresh = 1;
		score = 0;
		game.setScore(score);
		lastDropTime = 0;
		state = STATE.afterRestart;
		game.ga.resetLifeArea();
		resetplayer();
	}

	private void resetplayer(){
		player.reset();
		player.x = game.WIDTH / 2;
		player.y = player.radius + 20;
	}

	@Override
	public void render(float delta){
		renderScreen(delta);
	}

	private void renderBasic(float delta){
		time += delta;
		game.batch.begin();
		game.drawBackground();
		game.shapes.begin(ShapeRenderer.ShapeType.Line);
		for(IObstacle obstacle : obstacles){
			obstacle.draw(game, textureHolder, state, time, player);
		}
		player.draw(game, textureHolder);
		game.batch.end();
		game.shapes.setColor(Color.WHITE);
		float start = lineStart;
		// Dashes move only while playing; in the pause and waiting states they are redrawn in
		// place.
		if(state != STATE.pause && state != STATE.afterPause && state != STATE.afterRestart){
			start -= thresh * MOVE_SPEED * Gdx.graphics.getDeltaTime();
		}
		// Saves the moved start plus one dash period, 15 + 20 = 35 pixels, as next frame's
		// starting point.
		lineStart = start + LINE_LENGTH + LINE_SPACE;
		// Draws dashes on both separators every 35 pixels downward until one lies fully below the
		// screen, clamping each end to 0 and HEIGTH.
		while(start > -LINE_LENGTH){
			game.shapes.line(lines[1], start < 0 ? 0 : start, lines[1], start + LINE_LENGTH > game.HEIGTH ? game.HEIGTH : start
					+ LINE_LENGTH);
			game.shapes.line(lines[2], start < 0 ? 0 : start, lines[2], start + LINE_LENGTH > game.HEIGTH ? game.HEIGTH : start
					+ LINE_LENGTH);
			start -= LINE_LENGTH + LINE_SPACE;
		}
		// time is passed to every obstacle's draw and wraps once it passes 4 seconds.
		if(time > 4){
			time = 0;
		}
		game.shapes.end();
	}

	@Override
	protected void renderRunning(float delta){
		if(Gdx.input.isTouched()){
			renderBasic(delta);
			// The local thresh shadows the field; only the scaled value is stored and used for
			// scrolling below.
			float thresh = ((TempoAnalyzer.Container) analyzer.getData()).thresh;
			this.thresh = (game.masterMode ? game.masterMul : 1) * thresh;
			// checking of touch pos
			Vector3 touchPos = new Vector3();
			touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
			camera.unproject(touchPos);
			player.x = touchPos.x;
			player.y = touchPos.y;
			// Clamps the circle so it stays fully on screen even when the finger is near an edge.
			if(player.y - player.radius < 0){
				player.y = player.radius;
			}
			if(player.y > game.HEIGTH - player.radius){
				player.y = game.HEIGTH - player.radius;
			}
			if(player.x - player.radius < 0){
				player.x = player.radius;
			}
			if(player.x > game.WIDTH - player.radius){
				player.x = game.WIDTH - player.radius;
			}

			// Fractions of a pixel count too: 135 * 0.016 = 2.16 adds 2.16.
			lastDropTime += this.thresh * MOVE_SPEED * Gdx.graphics.getDeltaTime();
			if(lastDropTime >= game.HEIGTH / ROW_PER_SCREEN){
				spawnObstacles();
			}
			Iterator<IObstacle> iter = obstacles.iterator();
			while(iter.hasNext()){
				boolean removed = false;
				IObstacle obstacle = iter.next();
				// Obstacles move by the same distance added to lastDropTime this frame, so rows
				// keep the spawn spacing.
				om.moveDown(obstacle, this.thresh * MOVE_SPEED * Gdx.graphics.getDeltaTime());
				if(obstacle.overlaps(player, game)){
					score += obstacle.getScore(game.masterMode, game.masterMul);
					game.setScore(score);
					iter.remove();
					freeObstacle(obstacle);
					removed = true;
				}
				// The removed flag keeps a just-scored obstacle from being removed and freed a
				// second time; others are dropped once their y plus 64 is below zero.
				if(obstacle.getYaxis() + 64 < 0 && !removed){
					iter.remove();
					freeObstacle(obstacle);
				}
			}

			if(player.getHealth() <= 0)
				game.finishGame();
		} else{
			// Releasing the finger hands control to game.pause() at once.
			game.pause();
		}
	}

	public void resumeGame(){
		state = STATE.running;
		game.ga.playSong();
		// player.unpause pairs with the player.pause in pause(), which is skipped once the game is
		// finished.
		player.unpause();
	}

	@Override
	public void pause(){
		super.pause();
		if(this.state != STATE.finished)
			this.player.pause();
	}

	@Override
	public void resume(){
	}

	@Override
	public void dispose(){
		super.dispose();
		textureHolder.dispose();
	}

	private static class OBSTACLE_TYPES{
		/**
		 * harm is 2 so that two bricks make a total of 4, the value spawnObstacles checks.
		 */
		public static final int empty = 0, harm = 2, bonus = 1;
	}
}
