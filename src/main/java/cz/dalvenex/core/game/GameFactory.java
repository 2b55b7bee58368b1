package cz.dalvenex.core.game;

import cz.dalvenex.core.game.anaconda.Anaconda;
import cz.dalvenex.core.game.flow.Flow;
import cz.dalvenex.core.games.GamesList;
import cz.dalvenex.core.music.Song;

public class GameFactory {
    /**
     * ANACONDA selects Anaconda. Every other value, including unknown ids, falls back to Flow.
     */
    public static AbstractGame create(int game, IGameActivity ga, Song s, boolean master){
        switch (game){
            case GamesList.Games.ANACONDA: return new Anaconda(s, ga, master);
            default: return new Flow(s, ga, master);
        }
    }
}
