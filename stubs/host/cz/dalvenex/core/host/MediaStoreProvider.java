package cz.dalvenex.core.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stands in for Android's MediaStore provider (authority "media") on the Robolectric host, which
 * has none. Songs, playlists and genres live in an in-memory SQLite database and are answered for
 * content://media/<volume>/audio/media, playlists, playlists/<id>/members, genres and
 * genres/<id>/members (members carry the song columns), plus albumart/<album_id> through openFile:
 * an image lying beside that album's first song. Like a phone's provider it puts a selection
 * inside WHERE (...), derives artist_id and album_id from the names, and drops a deleted song from
 * playlists and genres. It fills nothing by itself (see SampleLibrary). Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String SONG = "_data TEXT,title TEXT,artist TEXT,artist_id INTEGER,album TEXT,album_id INTEGER,"
			+ "is_music INTEGER,duration INTEGER,date_added INTEGER";
	private static final String NOW = " DEFAULT (strftime('%s','now'))";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY," + SONG + NOW + ")");
		final String cols = SONG.replaceAll(" \\w+", "");
		for (String t : new String[] {"playlist", "genre"}) {
			db.execSQL("CREATE TABLE " + t + "s_map(_id INTEGER PRIMARY KEY," + t + "_id INTEGER,audio_id INTEGER,play_order INTEGER)");
			db.execSQL("CREATE VIEW " + t + "s_members AS SELECT m.*," + cols + " FROM " + t + "s_map m JOIN media a ON a._id = audio_id");
		}
		db.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY,name TEXT,date_added INTEGER" + NOW + ")");
		db.execSQL("CREATE TABLE genres(_id INTEGER PRIMARY KEY,name TEXT)");
		db.execSQL("CREATE TRIGGER ids AFTER INSERT ON media BEGIN UPDATE media SET"
				+ " artist_id = coalesce(new.artist_id, (SELECT min(artist_id) FROM media WHERE artist = new.artist), new._id),"
				+ " album_id = coalesce(new.album_id, (SELECT min(album_id) FROM media WHERE album = new.album), new._id)"
				+ " WHERE _id = new._id; END");
		db.execSQL("CREATE TRIGGER song_gone AFTER DELETE ON media BEGIN DELETE FROM playlists_map WHERE audio_id = old._id;"
				+ " DELETE FROM genres_map WHERE audio_id = old._id; END");
		db.execSQL("CREATE TRIGGER playlist_gone AFTER DELETE ON playlists BEGIN"
				+ " DELETE FROM playlists_map WHERE playlist_id = old._id; END");
		return true;
	}

	/** {table or view, column that the id segment matches, that id or null}. */
	private static String[] target(Uri uri) {
		final List<String> s = uri.getPathSegments(); // <volume>, audio, <kind>[, <id>[, members]]
		final String kind = s.get(2);
		return s.size() > 4 ? new String[] {kind + "_members", kind.substring(0, kind.length() - 1) + "_id", s.get(3)}
				: new String[] {kind, "_id", s.size() > 3 ? s.get(3) : null};
	}

	private static String where(String[] t, String selection) {
		return (t[2] == null ? "" : t[1] + " = ? AND ") + "(" + (selection == null ? "1" : selection) + ")";
	}

	private static String[] args(String[] t, String[] args) {
		if (t[2] == null) {
			return args;
		}
		final String[] a = new String[args == null ? 1 : args.length + 1];
		a[0] = t[2];
		if (args != null) {
			System.arraycopy(args, 0, a, 1, args.length);
		}
		return a;
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String[] t = target(uri);
		final Cursor c = db.rawQuery("SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + t[0]
				+ " WHERE " + where(t, selection) + (sortOrder == null ? "" : " ORDER BY " + sortOrder), args(t, selectionArgs));
		// Any change on the volume reloads the cursors of that volume.
		c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://media/" + uri.getPathSegments().get(0)));
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final String[] t = target(uri);
		final ContentValues v = new ContentValues(values);
		if (t[2] != null) {
			v.put(t[1], t[2]);
		}
		final long id = db.insert(t[0].replace("members", "map"), null, v);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final String[] t = target(uri);
		final int n = db.update(t[0].replace("members", "map"), values, where(t, selection), args(t, selectionArgs));
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final String[] t = target(uri);
		final int n = db.delete(t[0].replace("members", "map"), where(t, selection), args(t, selectionArgs));
		changed(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final Cursor c = db.rawQuery("SELECT _data FROM media WHERE album_id = ? ORDER BY _id LIMIT 1",
				new String[] {uri.getLastPathSegment()});
		final File[] images = c.moveToFirst() ? new File(c.getString(0)).getParentFile()
				.listFiles((dir, name) -> name.matches("(?i).*\\.(jpe?g|png)")) : null;
		c.close();
		if (images == null || images.length == 0) {
			throw new FileNotFoundException("No album art for " + uri);
		}
		return ParcelFileDescriptor.open(images[0], ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
