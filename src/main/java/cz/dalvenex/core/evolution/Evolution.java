/*
 * Maps a points total onto a fixed ladder of levels, each pairing a threshold with a drawable
 * resource and an image file name. Both lookups walk the list from the start and stop at the first
 * level above the points, so they depend on the thresholds being added in ascending order.
 */
package cz.dalvenex.core.evolution;

import cz.dalvenex.core.R;

import java.util.ArrayList;

public class Evolution {

	public static final ArrayList<Level> levels = new ArrayList<Level>();

	static{
        levels.add(new Level(0, R.drawable.ev_1, "evolution_1.png"));
        levels.add(new Level(1000, R.drawable.ev_2, "evolution_2.png"));
        levels.add(new Level(10000, R.drawable.ev_3, "evolution_3.png"));
        levels.add(new Level(50000, R.drawable.ev_4, "evolution_4.png"));
        levels.add(new Level(100000, R.drawable.ev_5, "evolution_5.png"));
        levels.add(new Level(200000, R.drawable.ev_6, "evolution_6.png"));
        levels.add(new Level(325000, R.drawable.ev_7, "evolution_7.png"));
        levels.add(new Level(500000, R.drawable.ev_8, "evolution_8.png"));
        levels.add(new Level(700000, R.drawable.ev_9, "evolution_9.png"));
        levels.add(new Level(1000000, R.drawable.ev_10, "evolution_10.png"));
    }

	/**
	 * Returns the last level whose threshold is at most points. For example, 15000 passes 0, 1000
	 * and 10000, stops at 50000, and yields the 10000 level. Negative points still give the first
	 * level.
	 */
	public static Level getHighest(int points){
		Level temp = levels.get(0);
		for(Level l : levels){
			if(l.points > points) break;
			temp = l;
		}
		return temp;
	}

	/**
	 * Uses the same walk but collects every level reached, so negative points give an empty list.
	 */
	public static ArrayList<Level> getToPoints(int points){
		ArrayList<Level> lv = new ArrayList<Level>();
        for (Level l : levels) {
            if (l.points > points) break;
            lv.add(l);
        }
		return lv;
	}
	
	public static class Level{
		public final int points;
		public final int drawable;
		public final String gameDrawable;
		
		public Level(int points, int drawable, String gameDrawable){
			this.points = points;
			this.drawable = drawable;
			this.gameDrawable = gameDrawable;
		}

        @Override
        public String toString() {
            return "Level{" +
                    "points=" + points +
                    ", drawable=" + drawable +
                    ", gameDrawable='" + gameDrawable + '\'' +
                    '}';
        }
    }
	
}
