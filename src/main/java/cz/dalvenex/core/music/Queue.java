/*
 * Keeps the single shared play queue: the current playlist, a cursor of its songs, a position, and
 * an optional shuffled permutation of cursor indexes. A caller stores a pending song id with
 * setSongId, then hands over a cursor with setSongs, which calls setSong to turn that id into a
 * position and clear it. next and prev move the position through changeSong under the static
 * shuffle and repeat settings in PlaylistOptions. getCurrentSong and getNextSong read through
 * getSong. When shuffle is on, position indexes mShuffledIndexes rather than the cursor, and
 * switchShuffle converts between the two.
 */
package cz.dalvenex.core.music;

import android.database.Cursor;

import cz.dalvenex.core.music.playlist.IPlaylist;
import cz.dalvenex.core.music.playlist.PlaylistOptions;
import cz.dalvenex.core.other.Utils;

import java.util.Random;

public class Queue implements IPlaylist {
    /**
     * Holder idiom: the JVM creates sInstance once, when getInstance first touches this class.
     */
    private static class Instance{
        final static Queue sInstance = new Queue();
    }

    private Playlist playlist;

    private Cursor songs = null;

    /**
     * This is a cursor row when shuffle is off and a slot in mShuffledIndexes when shuffle is on.
     */
    private int position = 0;

    /**
     * A permutation of the row indexes 0..count-1, rebuilt whenever its length differs from the
     * cursor's count.
     */
    private int[] mShuffledIndexes = null;

    /**
     * A pending id waiting for setSong; any value below 1 means none is pending.
     */
    public int songId = -1;

    private Queue() {

    }

    public static Queue getInstance() {
        return Instance.sInstance;
    }

    public void setSongId(final int id) {
        setSongId(id, false);
    }

    //set current song id
    public void setSongId(final int id, final boolean force) {
        Utils.log(getClass(), "Setting song id, force " + force + " id " + id
                + " old id " + this.songId);
        // Without force, a new id is taken only when none is pending. For example, with 5 pending,
        // setSongId(7) is ignored, while setSongId(7, true) replaces it.
        if (force || this.songId < 1) {
            Utils.log(getClass(), "New is setted " + id);
            this.songId = id;
        }
    }

    //set current playlist
    public void setPlaylist(final Playlist pl) {
        playlist = pl;
        // Position resets to the first song of the new playlist.
        position = 0;
    }

    /**
     * Scans rows in order and compares column 0 with id. It returns 0 when the id is absent, the
     * same as a match on the first row. The cursor is left moved.
     */
    private int getSongPosition(final int id) {
        int pos = 0;
        final int size = songs.getCount();
        for (int i = 0; i < size; ++i) {
            songs.moveToPosition(i);
            if (songs.getInt(0) == id) {
                pos = i;
                Utils.log(getClass(), "checking " + songs.getInt(0));
                break;
            }
        }
        return pos;
    }

    //set the raw audio cursor
    public void setSongs(final Cursor c) {
        Utils.log(getClass(), "Playlist changed, current size = " + c.getCount());
        songs = c;
        // Must follow the assignment so that the pending id is looked up in the new cursor.
        setSong();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void next(final boolean userInput) {
        changeSong(1, userInput);
    }

    @Override
    public void prev() {
        changeSong(-1, false);
    }

    @Override
    public Song getCurrentSong() {
        return getSong(position);
    }

    public Song getNextSong() {
        // Wraps to the start: with 10 songs and position 9 this reads position 0, through getSong,
        // so the shuffle map applies.
        final int pos = (position + 1 >= songs.getCount()) ? 0 : position + 1;
        return getSong(pos);
    }

    private void changeSong(final int direction, final boolean userInput) {
        Utils.log(getClass(), "Next in direction " + direction);
        // With Repeat.ONE, an automatic advance leaves position unchanged so the same song
        // replays; a user skip always moves.
        if (userInput || !(PlaylistOptions.repeat == PlaylistOptions.Repeat.ONE)) {
            position += direction;
            Utils.log(getClass(), "new position " + position);
        }
        Utils.log(getClass(), "Getting song at position " + position);
        boolean overstepped = false;
        // Only a user skip or Repeat.ALL wraps past the end. For example, with 5 songs, an
        // automatic next at position 4 with repeat off leaves position at 5, which is past the
        // last row. A negative position always wraps to the last row.
        if ((userInput || PlaylistOptions.repeat == PlaylistOptions.Repeat.ALL)
                && position >= songs.getCount()) {
            position = 0;
            overstepped = true;
        } else if (position < 0) {
            position = songs.getCount() - 1;
        }
        Utils.log(getClass(), "Position after mods " + position);
        if (PlaylistOptions.shuffle == PlaylistOptions.Shuffle.ON) {
            // A wrap past the end draws a fresh shuffle order for the next pass.
            shuffle(overstepped);
        }
    }

    // get the song at given position
    // if shuffle is on it does it there
    private Song getSong(final int pos) {
        Song song;
        if (songs == null) {
            song = null;
        } else {
            if (PlaylistOptions.shuffle == PlaylistOptions.Shuffle.ON) {
                // Makes sure the permutation exists and matches the current count before it is
                // indexed.
                shuffle(false);
                // Past the end (repeat off) there is no song, as without shuffle.
                song = getSongAtPosition(pos < mShuffledIndexes.length ? mShuffledIndexes[pos] : pos);
            } else {
                song = getSongAtPosition(pos);
            }
        }
        return song;
    }

    // shuffle current playlist
    private void shuffle(boolean overstepped) {
        // A missing or wrongly sized array is rebuilt as the identity and always shuffled. An
        // existing one is reshuffled only when overstepped is set.
        final int size = songs.getCount();
        if (mShuffledIndexes == null || mShuffledIndexes.length != size) {
            Utils.log(getClass(), "creating new shuffeled array");
            mShuffledIndexes = new int[size];
            for (int i = 0; i < size; ++i) {
                mShuffledIndexes[i] = i;
            }
            overstepped = true;
        }
        if (overstepped) {
            mShuffledIndexes = shuffleArray(mShuffledIndexes, size);
        }
    }

    /**
     * Fisher-Yates shuffle in place. It returns the same array it was given and uses a new Random
     * on each call.
     */
    private int[] shuffleArray(final int[] ar, final int size) {
        final Random rnd = new Random();
        for (int i = size - 1; i > 0; --i) {
            final int index = rnd.nextInt(i + 1);
            final int swap = ar[index];
            ar[index] = ar[i];
            ar[i] = swap;
        }
        return ar;
    }

    // get the song at given position int current playlist
    private Song getSongAtPosition(final int pos) {
        // The cursor and row index are handed to AudioProvider, which builds the Song.
        return AudioProvider.getInstance().populateSong(songs, pos);
    }

    /**
     * true always turns shuffle on (and leaves it on), and false toggles it. The current song is
     * kept by converting position between cursor index and shuffled index.
     */
    public void switchShuffle(boolean turnOn) {
        // For example, with mShuffledIndexes {2,0,1} and cursor row 0, turning shuffle on sets
        // position to slot 1. Turning it off from slot 1 gives row mShuffledIndexes[1] = 0. If no
        // slot matches, position is left unchanged.
        if (PlaylistOptions.shuffle == PlaylistOptions.Shuffle.OFF) {
            PlaylistOptions.shuffle = PlaylistOptions.Shuffle.ON;
            shuffle(false);
            final int size = songs.getCount();
            for(int i = 0; i < size; ++i) {
                if (mShuffledIndexes[i] == position) {
                    position = i;
                    break;
                }
            }
        } else if (!turnOn) {
            PlaylistOptions.shuffle = PlaylistOptions.Shuffle.OFF;
            position = mShuffledIndexes[position];
        }
    }

    @Override
    public void switchShuffle() {
        switchShuffle(false);
    }

    //set the current song and position based on given id, should be called every playlist change
    public void setSong() {
        // The pending id applies once: it is mapped to a row, then to a shuffled slot if shuffle
        // is on, and then cleared.
        if (songId > 0) {
            position = getSongPosition(songId);
            if (PlaylistOptions.shuffle == PlaylistOptions.Shuffle.ON) {
                shuffle(false);
                final int size = songs.getCount();
                for (int i = 0; i < size; ++i) {
                    if (mShuffledIndexes[i] == position) {
                        position = i;
                        break;
                    }
                }
            }
            songId = -1;
        }
    }
}
