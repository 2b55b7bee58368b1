/*
 * Checks how Queue moves through All songs under repeat and shuffle. Song ids 1, 2 and 3 are
 * Sunrise, Daybreak and Midnight Run.
 */
package cz.dalvenex.core.music;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import cz.dalvenex.core.host.Phone;
import cz.dalvenex.core.music.playlist.PlaylistOptions;
import cz.dalvenex.core.music.playlist.PlaylistOptions.Repeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The queue's moves over All songs: Daybreak, Midnight Run, Sunrise. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

	private Queue q;

	/**
	 * Each test starts from a new Phone, with All songs (id -1) and its songs loaded into the
	 * queue singleton.
	 */
	@Before
	public void allSongs() {
		new Phone();
		q = Queue.getInstance();
		q.setPlaylist(AudioProvider.getInstance().getPlaylistInfo(-1, 0, ""));
		q.setSongs(AudioProvider.getInstance().getAllSongs());
	}

	/** Plays the song with this id, then moves n times (forwards automatically, or by the user). */
	private String after(int id, int n, boolean user) {
		q.setSongId(id, true);
		q.setSong();
		for (int k = 0; k < n; k++) {
			q.next(user);
		}
		Song s = q.getCurrentSong();
		// null when the moves ran past the end of the list.
		return s == null ? null : s.name;
	}

	@Test
	public void repeatModesDecideWhereNextAndPreviousGo() {
		assertEquals("Midnight Run", after(2, 1, false));
		// From Sunrise, the last song, an automatic move ends the queue, while a user skip wraps
		// to the first song.
		assertNull(after(1, 1, false));
		assertEquals("Daybreak", after(1, 1, true));
		after(2, 0, false);
		// prev from the first song wraps to the last.
		q.prev();
		assertEquals("Sunrise", q.getCurrentSong().name);
		PlaylistOptions.repeat = Repeat.ALL;
		assertEquals("Daybreak", after(1, 1, false));
		PlaylistOptions.repeat = Repeat.ONE;
		// Repeat ONE keeps replaying Sunrise on automatic moves, but a user skip still moves on.
		assertEquals("Sunrise", after(1, 2, false));
		assertEquals("Daybreak", after(1, 1, true));
	}

	@Test
	public void shuffleKeepsTheCurrentSongAndPlaysEachOnceARound() {
		after(3, 0, false);
		q.switchShuffle();
		assertEquals("Midnight Run", q.getCurrentSong().name);
		q.setPlaylist(q.getPlaylist());
		Set<String> round = new HashSet<String>();
		for (int k = 0; k < 3; k++) {
			round.add(q.getCurrentSong().name);
			q.next(true);
		}
		// Three user skips in shuffle visit all three songs once.
		assertEquals(3, round.size());
		assertEquals("Sunrise", after(1, 0, false));
		q.switchShuffle();
		assertEquals("Sunrise", q.getCurrentSong().name);
		q.switchShuffle(true);
		assertEquals("Sunrise", q.getCurrentSong().name);
		// on again while on (shuffle all pressed in shuffle): the song stays, whatever order each round has
		for (int k = 0; k < 15; k++) {
			String now = q.getCurrentSong().name;
			q.switchShuffle(true);
			assertEquals(now, q.getCurrentSong().name);
			q.next(true);
		}
		// In shuffle, three automatic moves from Sunrise run past the three-song round and end the
		// queue.
		assertNull(after(1, 3, false));
	}
}
