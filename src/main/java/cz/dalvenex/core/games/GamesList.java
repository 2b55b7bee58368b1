/*
 * Static registry of the available games, built once at class load with their numeric ids and
 * display names.
 */
package cz.dalvenex.core.games;

import java.util.ArrayList;

public class GamesList {

    public static class Games {
        public final static int FLOW = 1;
        public final static int ANACONDA = 2;
    }

    public final static ArrayList<GamesObject> games = new ArrayList<>();

    static {
        // Both entries are registered as unpaid.
        games.add(new GamesObject(Games.FLOW,       "Flow", false));
        games.add(new GamesObject(Games.ANACONDA,   "Anaconda", false));
    }

}
