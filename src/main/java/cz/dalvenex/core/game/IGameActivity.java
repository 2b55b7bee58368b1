/*
 * Activity-side callbacks the game side calls: the screens read getSongPosition on each running
 * frame and pause, reset or change the song, while saveStats reads getScore and the game reads its
 * Preferences at construction.
 */
package cz.dalvenex.core.game;

import cz.dalvenex.core.prefs.Preferences;

/**
 * Interface used for communication between game and activity
 */
public interface IGameActivity {

    public void close();

    public void startSong();

    public void changeSong();

    public void changeGame();

    public void pauseSong();

    public void playSong();

    public void resetSong();

    public int getSongPosition();

    public void hideCloseButton();

    public void hidePauseButton();

    public void showPauseButton();

    public void showCloseButton();

    public void setMaster(boolean master);

    public void gameScreen();

    public void addLifeArea(int lives);

    public void resetLifeArea();

    public void setLives(int lives);

    public void setScore(int score);

    public int getScore();

    public Preferences getPrefs();

    public void addPauseButton();

}
