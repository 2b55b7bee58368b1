package cz.dalvenex.core.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.JavaLayerException;

/**
 * The Robolectric host's music: a few generated tone songs under src/test/resources/library. load
 * copies them into the app's external music folder and registers them with MediaStoreProvider
 * through the ContentResolver, as a phone's media scanner would.
 */
public final class SampleLibrary {

	public static final String PLAYLIST = "Workout";

	/** File under library/, title, artist, album, genre, place in PLAYLIST (0: not in it). */
	private static final String[][] SONGS = {
			{"tone-trio/morning/sunrise.mp3", "Sunrise", "Tone Trio", "Morning", "Ambient", "0"},
			{"tone-trio/morning/daybreak.mp3", "Daybreak", "Tone Trio", "Morning", "Electronic", "2"},
			{"pulse-unit/night/midnight.mp3", "Midnight Run", "Pulse Unit", "Night", "Electronic", "1"}};
	private static final String COVER = "tone-trio/morning/cover.png";

	private SampleLibrary() {
	}

	/** Returns the folder that the songs were copied to. The provider must be registered first. */
	public static File load(Context ctx) throws IOException {
		final File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		final ContentResolver cr = ctx.getContentResolver();
		final Map<String, Long> genres = new HashMap<String, Long>();
		final long playlist = insert(cr, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", PLAYLIST);
		copy(COVER, dir);
		for (String[] s : SONGS) {
			final File f = copy(s[0], dir);
			final ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			v.put("title", s[1]);
			v.put("artist", s[2]);
			v.put("album", s[3]);
			v.put("is_music", 1);
			v.put("duration", duration(f));
			final long id = ContentUris.parseId(cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
			if (!genres.containsKey(s[4])) {
				genres.put(s[4], insert(cr, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", s[4]));
			}
			insert(cr, MediaStore.Audio.Genres.Members.getContentUri("external", genres.get(s[4])), "audio_id", String.valueOf(id));
			if (!s[5].equals("0")) {
				v.clear();
				v.put("audio_id", id);
				v.put("play_order", Integer.parseInt(s[5]));
				cr.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), v);
			}
		}
		return dir;
	}

	private static long insert(ContentResolver cr, Uri uri, String column, String value) {
		final ContentValues v = new ContentValues();
		v.put(column, value);
		return ContentUris.parseId(cr.insert(uri, v));
	}

	private static File copy(String name, File dir) throws IOException {
		final File f = new File(dir, name);
		f.getParentFile().mkdirs();
		try (InputStream in = SampleLibrary.class.getResourceAsStream("/library/" + name)) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/** Length in ms, from the first frame header and the file size (the songs are CBR). */
	private static int duration(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return (int) new Bitstream(in).readFrame().total_ms((int) f.length());
		} catch (JavaLayerException e) {
			throw new IOException(e);
		}
	}
}
