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
        AbstractGame tmp;
        switch (game){
            case GamesList.Games.ANACONDA: tmp = new Anaconda(s, ga, master); break;
            default: tmp = new Flow(s, ga, master); break;
        }
        return tmp;
    }
}
