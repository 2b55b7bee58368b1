/*
 * The navigation contract for playback: step forward or back, toggle shuffle, and read the current
 * song. Queue implements it.
 */
package cz.dalvenex.core.music.playlist;

import cz.dalvenex.core.music.Song;

public interface IPlaylist {
    public void next(final boolean userInput);

    public void prev();

    public void switchShuffle();

    public Song getCurrentSong();
}
