/*
 * Checks AudioProvider's playlist naming rules and its built-in negative playlist ids, against the
 * library a Phone sets up.
 */
package cz.dalvenex.core.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dalvenex.core.database.dao.LastPlayedDao;
import cz.dalvenex.core.database.dao.MostPlayedDao;
import cz.dalvenex.core.host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioProviderTest {

	@Test
	public void namesAreCapitalisedAndReservedOrTakenOnesRefused() {
		new Phone();
		AudioProvider ap = AudioProvider.getInstance();
		ap.getPlaylists();
		// Names are stored with the first letter upper case and the rest lower case.
		assertEquals("Rock mix", ap.createPlaylist("rOCK mix").name);
		// Each of these is refused with null: names already taken, in any case, and built-in
		// names.
		for (String bad : new String[] {"workout", "ROCK MIX", "all", "favourites", "most played", "recently added"}) {
			assertNull(bad, ap.createPlaylist(bad));
		}
		Playlist p = ap.getPlaylistInfo(1, 0, "");
		// Renaming id 1, the Workout list, to a name another list already uses fails.
		assertFalse(ap.renamePlaylist(p, "rock MIX"));
		assertTrue(ap.renamePlaylist(p, "gym"));
		assertEquals("Gym", ap.findPlaylistName(1, 0));
		// The order of the two lists isn't fixed, so it is normalised before comparing. Built-in
		// lists don't appear.
		assertEquals("[Rock mix, Gym]", ap.getPlaylists().toString().replace("Gym, Rock mix", "Rock mix, Gym"));
	}

	@Test
	public void builtInIdsNameAndLoadTheirLists() {
		Phone phone = new Phone();
		new LastPlayedDao(phone.app).updatePlayed(3);
		new MostPlayedDao(phone.app).updatePlayed(3);
		AudioProvider ap = AudioProvider.getInstance();
		String[] names = {"All songs", "Recently added", "Last played", "Most played", "Pulse Unit", "Morning", "Electronic"};
		// Id -1 - i pairs with extras[i], names[i] and counts[i]. The history lists hold just song
		// 3, recorded above.
		int[] extras = {0, 0, 0, 0, 3, 1, 2}, counts = {3, 3, 1, 1, 1, 2, 2};
		for (int i = 0; i < 7; i++) {
			int id = -1 - i;
			assertEquals(names[i], ap.findPlaylistName(id, extras[i]));
			assertEquals(id, ap.getPlaylistInfo(id, extras[i], names[i]).id);
			assertEquals(names[i], counts[i], ((android.database.Cursor) ap.getSpecificPlaylistLoader(id, extras[i]).loadInBackground()).getCount());
		}
		assertEquals("Workout", ap.findPlaylistName(1, 0));
		assertEquals("", ap.findPlaylistName(99, 0));
		assertNull(ap.getPlaylistInfo(99, 0, ""));
		int favourites = ap.getFavouritesId();
		// Asking twice gives the same favourites id, and the favourites list isn't among
		// getPlaylists.
		assertEquals(favourites, ap.getFavouritesId());
		assertEquals("[Workout]", ap.getPlaylists().toString());
	}
}
