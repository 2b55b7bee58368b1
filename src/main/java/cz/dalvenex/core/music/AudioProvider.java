/*
 * Wraps the MediaStore audio tables for a music player: it builds queries and loaders for songs,
 * albums, artists, genres and playlists, turns cursor rows into Song objects, and edits playlists
 * and their members. Only one instance may exist; the constructor stores it in a static field that
 * getInstance returns. Built-in playlists (all, recently added, last played, most played) come
 * from MediaStore queries or the two play-history DAOs, and any other playlist id is looked up as
 * a MediaStore playlist. getPlaylists must run before creating with validation, renaming or
 * removing playlists, and those changes are pushed to registered listeners.
 */
package cz.dalvenex.core.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.database.dao.LastPlayedDao;
import cz.dalvenex.core.database.dao.MostPlayedDao;
import cz.dalvenex.core.other.GenreContainer;
import cz.dalvenex.core.other.INotifyAble;
import cz.dalvenex.core.other.SimpleCursorLoader;
import cz.dalvenex.core.other.Utils;

import java.util.ArrayList;

public class AudioProvider {

	/**
	 * Set once by the constructor; getInstance returns null until then.
	 */
	private static AudioProvider sInstance = null;
	/**
	 * Guards the check-and-set of sInstance so two threads cannot both pass the null check.
	 */
	private static final Object sLock = new Object();

	private Context mContext;

	/**
	 * Cached user playlists; stays null until loadPlaylists runs, and createPlaylist,
	 * renamePlaylist and removePlaylist read it.
	 */
	private ArrayList<Playlist> mPlaylists = null;

	private LastPlayedDao mLastPlayedDao = null;
	private MostPlayedDao mMostPlayedDao = null;

	/**
	 * Column indexes cached by the first populateSong call and reused for every later cursor, so
	 * later cursors must share that column layout.
	 */
	private ColumnHolder holder = null;

	/**
	 * Integer ids that tell the loader kinds apart; each value is distinct.
	 */
	public final static class Loaders {
		public static final int ALL_SONG_LOADER = 0;
		public static final int SPECIFIC_PLAYLIST_LOADER = 1;
		public static final int SPECIFIC_SONG_LOADER = 2;
		public static final int ALBUM_LOADER = 3;
		public static final int ARTIST_LOADER = 4;
		public static final int GENRE_LOADER = 5;
		public static final int CUSTOM_PLAYLIST_LOADER = 6;
	}

	/**
	 * Positions in songProjection and songProjectionFromPlaylist, which list columns in the same
	 * order: _id, album_id, data, album, artist, title, duration.
	 */
	public final static class ColumnIndexes {
		public static final int SONG_ID = 0;
		public static final int ALBUM_ID = 1;
		public static final int INTERPRETER = 4;
		public static final int TITLE = 5;
	}

	public static final class ColumnHolder {
		public int songId;
		public int albumId;
		public int songName;
		public int artist;
		public int albumName;
		public int path;
		public int duration;
	}

	private final ArrayList<INotifyAble> mListeners;

	/**
	 * Throws if an instance already exists, so the singleton is created once and then reached
	 * through getInstance.
	 */
	public AudioProvider(Context ctx) throws InstantiationException {
		synchronized (AudioProvider.sLock) {
			if (AudioProvider.sInstance != null) {
				throw new InstantiationException("Only one " + getClass().getSimpleName() + " can be instanced.");
			}
			mListeners = new ArrayList<INotifyAble>();
			mContext = ctx;			
			mLastPlayedDao = new LastPlayedDao(ctx);
			mMostPlayedDao = new MostPlayedDao(ctx);
			AudioProvider.sInstance = this;
		}
	}

	/**
	 * Gets static instance of AudioProvider.
	 * 
	 * @return AudioProvider.
	 */
	public static AudioProvider getInstance() {
		return sInstance;
	}

	/**
	 * Built-in ids map to string resources; artist and album names come from the first matching
	 * song, genre names from the genres table, and any other id is read as a MediaStore playlist
	 * id, giving "" when no row matches.
	 */
	public String findPlaylistName(int plId, int extraId) {
		String name;
		switch (plId) {
			case Playlist.Types.ALL_ID:
				name = mContext.getString(R.string.all);
				break;
			case Playlist.Types.RECENTLY_ADDED_ID:
				name = mContext.getString(R.string.recently_added);
				break;
			case Playlist.Types.LAST_PLAYED_ID:
				name = mContext.getString(R.string.last_played);
				break;
			case Playlist.Types.MOST_PLAYED_ID:
				name = mContext.getString(R.string.most_played);
				break;
			case Playlist.Types.ARTISTS:
				name = getName(getCategorySongs(extraId, "artist_id"), "artist");
				break;
			case Playlist.Types.ALBUMS:
				name = getName(getCategorySongs(extraId, "album_id"), "album");
				break;
			case Playlist.Types.GENRES:
				String[] genreProjection = {"name", "_id"};
				Cursor genrecursor = mContext.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreProjection,
						"_id = ?", new String[] {String.valueOf(extraId)}, null);
				name = getName(genrecursor, "name");
				break;
			default:
				final String where = "_id = ?";
				final String[] selection = {String.valueOf(plId)};
				final Cursor cursor = mContext.getContentResolver().query(QueryOptions.playlistUri,
						QueryOptions.playlistProjection, where, selection, null);
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
				} else {
					name = "";
				}
				if (cursor != null) {
					cursor.close();
				}
		}
		return name;
	}

	/**
	 * Reads the named column from the first row and always closes the cursor; returns "" for a
	 * null or empty cursor.
	 */
	private String getName(Cursor c, String type) {
		String name = "";
		if (c != null && c.moveToFirst()) {
			name = c.getString(c.getColumnIndex(type));
		}
		if (c != null) {
			c.close();
		}
		return name;
	}

	/**
	 * Artist, album and genre entries take the caller's name and keep extraId as the category id;
	 * for an unknown MediaStore playlist id the result is null.
	 */
	public Playlist getPlaylistInfo(int plId, int extraId, String name) {
		Playlist playlist = null;
		switch (plId) {
			case Playlist.Types.ALL_ID:
				playlist = new Playlist(mContext.getString(R.string.all), plId);
				break;
			case Playlist.Types.RECENTLY_ADDED_ID:
				playlist = getRecentlyAddedPlaylist();
				break;
			case Playlist.Types.LAST_PLAYED_ID:
				playlist = getLastPlayedPlaylit();
				break;
			case Playlist.Types.MOST_PLAYED_ID:
				playlist = getMostPlayedPlaylist();
				break;
			case Playlist.Types.ARTISTS:
			case Playlist.Types.ALBUMS:
			case Playlist.Types.GENRES:
				playlist = new Playlist(name, plId, extraId);
				break;
			default:
				final String where = "_id = ?";
				final String[] selection = {String.valueOf(plId)};
				final Cursor cursor = mContext.getContentResolver().query(QueryOptions.playlistUri,
						QueryOptions.playlistProjection, where, selection, null);
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
					String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
					playlist = new Playlist(playlistName, id);
				}
				if (cursor != null) {
					cursor.close();
				}
		}
		return playlist;
	}

	public CursorLoader getRecentlyAddedSongsLoader() {
		return getAllSongsLoader(null, QueryOptions.sortSongsByDate);
	}

	public CursorLoader getAllSongsLoader(String filter) {
		return getAllSongsLoader(filter, QueryOptions.sortSongsByTitle);
	}

	/**
	 * A non-blank filter is trimmed and wrapped for a substring LIKE match on title, artist or
	 * album, e.g. " beat " becomes "%beat%" bound to all three placeholders; a null or blank
	 * filter loads every music row.
	 */
	public CursorLoader getAllSongsLoader(String filter, String sort) {
		CursorLoader loader;
		if (filter != null && !filter.trim().equals("")) {
			String s = "%" + filter.trim() + "%";
			final String selection = "is_music != 0 AND (title LIKE ? OR artist LIKE ? OR album LIKE ?)";
			final String[] arg = {s, s, s};
			loader = new CursorLoader(mContext, QueryOptions.songUri, QueryOptions.songProjection, selection, arg, sort);
		} else {
			loader = new CursorLoader(mContext, QueryOptions.songUri, QueryOptions.songProjection,
					QueryOptions.songSelection, null, sort);
		}
		return loader;
	}

	/**
	 * Each genre's member table is queried with an aggregate projection, so the single row gives
	 * the song count plus one album_id that the container can use for artwork.
	 */
	public ArrayList<GenreContainer> getGenres() {
		ArrayList<GenreContainer> cont = new ArrayList<GenreContainer>();
		final String[] genreProjection = {"name", "_id"};
		final String[] memberProjection = {"count(*)", "album_id"};
		Uri uri;
		Cursor tempcursor;
		Cursor genrecursor = mContext.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreProjection, null, null,
				null);
		if (genrecursor.moveToFirst()) {
			do {
				final String name = genrecursor.getString(0);
				final int id = genrecursor.getInt(1);
				uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
				tempcursor = this.mContext.getContentResolver().query(uri, memberProjection, null, null, null);
				if (tempcursor.moveToFirst()) {
					final int albumId = tempcursor.getInt(1);
					final int count = tempcursor.getInt(0);
					cont.add(new GenreContainer(id, count, name, albumId));
				}
				tempcursor.close();
			} while (genrecursor.moveToNext());
		}
		genrecursor.close();
		return cont;
	}

	public AsyncTaskLoader getAlbums() {
		return new SimpleCursorLoader(mContext) {
			@Override
			public Cursor loadInBackground() {
				return getAlbumsCursor();
			}
		};
	}

	/**
	 * The unbalanced parenthesis closes the one the content provider wraps around the selection,
	 * so the rest becomes a GROUP BY clause and count(*) counts songs per album.
	 */
	private Cursor getAlbumsCursor() {
		return (mContext.getContentResolver().query(QueryOptions.songUri, new String[] {"album_id", "album", "artist", "count(*)",
				"_id"}, "is_music != 0) GROUP BY(album", null, "album"));
	}

	public AsyncTaskLoader getArtists() {
		return new SimpleCursorLoader(mContext) {
			@Override
			public Cursor loadInBackground() {
				// Same GROUP BY trick as the album query, grouping music rows by artist name.
				return mContext.getContentResolver().query(
						QueryOptions.songUri,
						new String[] {"album_id", "artist_id", "artist", "count(*)", "_id"},
						"is_music != 0) GROUP BY(artist", null, "artist");
			}
		};
	}

	public int getFavouritesId() {
		return getId("favourites");
	}

	/**
	 * Looks up a playlist by exact name and creates it when absent; that creation skips
	 * validation, so it is neither added to the cached list nor announced to listeners.
	 */
	public int getId(String type) {
		final String where = "name = ?";
		String[] selection = {type};
		Cursor cursor = mContext.getContentResolver().query(QueryOptions.playlistUri, QueryOptions.playlistProjection, where,
				selection, null);
		final int i;
		if (cursor != null && cursor.moveToFirst()) {
			i = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			final Playlist p = createPlaylist(type, false);
			i = p.id;
		}
		return i;
	}

	public Song getSong(int songId) {
		Cursor c = getSongCursor(songId);
		Song song = null;
		if (c != null && c.moveToFirst()) {
			song = populateSong(c);
		}
		if (c != null) {
			c.close();
		}
		return song;
	}

	/**
	 * Returns an unmoved cursor with at most the matching music row; callers must close it.
	 */
	public Cursor getSongCursor(int songId) {
		return mContext.getContentResolver().query(QueryOptions.songUri, QueryOptions.songProjection,
				QueryOptions.songSelection + " AND _id = ?", new String[] {String.valueOf(songId)}, null);
	}

	/**
	 * The sort string carries "LIMIT 1", so only the alphabetically first member's album_id is
	 * fetched; -1 means the playlist has no members or the query failed.
	 */
	public int getCoverIdFromFirstSongOfPlaylist(int id) {
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
		final Cursor cur = mContext.getContentResolver().query(uri, new String[] {"album_id"}, null, null,
				"title COLLATE NOCASE ASC LIMIT 1");
		final int i;
		if (cur != null && cur.moveToFirst()) {
			i = cur.getInt(0);
			cur.close();
		} else {
			if (cur != null) {
				cur.close();
			}
			i = -1;
		}
		return i;
	}

	public Cursor getAllSongs() {
		return mContext.getContentResolver().query(QueryOptions.songUri, QueryOptions.songProjection,
				QueryOptions.songSelection, null, "title COLLATE NOCASE ASC");
	}

	/**
	 * Any id that is not a built-in type is treated as a MediaStore playlist id and read from its
	 * member table.
	 */
	public AsyncTaskLoader getSpecificPlaylistLoader(int id, int extraId) {
		AsyncTaskLoader loader;
		switch (id) {
			case Playlist.Types.RECENTLY_ADDED_ID:
				loader = getRecentlyAddedSongsLoader();
				break;
			case Playlist.Types.LAST_PLAYED_ID:
				loader = getLastPlayedLoader();
				break;
			case Playlist.Types.MOST_PLAYED_ID:
				loader = getMostPlayedLoader();
				break;
			case Playlist.Types.ALL_ID:
				loader = getAllSongsLoader(null);
				break;
			case Playlist.Types.GENRES:
				loader = getGenreSongLoader(extraId);
				break;
			case Playlist.Types.ARTISTS:
				loader = getArtistSongLoader(extraId);
				break;
			case Playlist.Types.ALBUMS:
				loader = getAlbumSongLoader(extraId);
				break;
			default:
				// The member projection aliases audio_id to _id, so these rows read the same as
				// rows from the song table.
				loader = new CursorLoader(mContext, MediaStore.Audio.Playlists.Members.getContentUri("external", id),
						QueryOptions.songProjectionFromPlaylist, QueryOptions.songSelection, null, QueryOptions.sortSongsByTitle);
				break;
		}
		return loader;
	}

	public AsyncTaskLoader getArtistSongLoader(final int id) {
		return getCategorySongLoader(id, "artist_id");
	}

	public AsyncTaskLoader getAlbumSongLoader(final int id) {
		return getCategorySongLoader(id, "album_id");
	}

	public AsyncTaskLoader getGenreSongLoader(final int id) {
		return new SimpleCursorLoader(mContext) {
			@Override
			public Cursor loadInBackground() {
				return getGenreSongs(id);
			}
		};
	}

	public Cursor getGenreSongs(int genreId) {
		return mContext.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
				QueryOptions.songProjectionFromPlaylist, QueryOptions.songSelection, null, QueryOptions.sortSongsByTitle);
	}

	private AsyncTaskLoader getCategorySongLoader(final int id, final String category) {
		return new SimpleCursorLoader(mContext) {
			@Override
			public Cursor loadInBackground() {
				return getCategorySongs(id, category);
			}
		};
	}

	/**
	 * The category name is spliced into the SQL, so it must be a column of the song table such as
	 * "artist_id" or "album_id"; the id is bound as an argument.
	 */
	public Cursor getCategorySongs(int id, String category) {
		return mContext.getContentResolver().query(QueryOptions.songUri, QueryOptions.songProjection,
				QueryOptions.songSelection + " AND " + category + " = ?", new String[] {String.valueOf(id)}, "title COLLATE NOCASE ASC");
	}

	private AsyncTaskLoader getLastPlayedLoader() {
		return new SimpleCursorLoader(mContext) {
			@Override
			public Cursor loadInBackground() {
				return mergeCursors(mLastPlayedDao.getSongs());
			}
		};
	}

	/**
	 * Turns the DAO cursor's column-0 song ids into one cursor per song and merges them, keeping
	 * the DAO's order; a null or empty cursor is returned as it is.
	 */
	private Cursor mergeCursors(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			final int size = cursor.getCount();
			Cursor[] cursors = new Cursor[size];
			for (int i = 0; i < size; i++) {
				cursor.moveToPosition(i);
				// A song no longer in MediaStore yields an empty cursor here, so it contributes no
				// row to the merged result.
				cursors[i] = AudioProvider.getInstance().getSongCursor(cursor.getInt(0));
			}
			cursor.close();
			cursor = new MergeCursor(cursors);
		}
		return cursor;
	}

	private AsyncTaskLoader getMostPlayedLoader() {
		return new SimpleCursorLoader(mContext) {
			@Override
			public Cursor loadInBackground() {
				return mergeCursors(mMostPlayedDao.getSongs());
			}
		};
	}

	/**
	 * Reuses the same list object, so references held by callers see the refreshed contents.
	 */
	private void loadPlaylists() {
		if (mPlaylists == null) {
			mPlaylists = new ArrayList<Playlist>();
		} else {
			mPlaylists.clear();
		}
		// Leaves out the "favourites" and "most_played" playlists and sorts the rest newest first.
		final Cursor cursor = mContext.getContentResolver().query(QueryOptions.playlistUri, QueryOptions.playlistProjection,
				QueryOptions.whereExcludePremade, QueryOptions.selectionExcludePremade, QueryOptions.sortPlaylistByDate);
		if (cursor != null && cursor.moveToFirst()) {
			int id;
			String playlistName;
			do {
				id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
				playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
				mPlaylists.add(new Playlist(playlistName, id));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Method to load default playlists.
	 */
	private ArrayList<Playlist> loadDefaultPlaylists() {
		final ArrayList<Playlist> pl = new ArrayList<Playlist>();
		final Playlist all = new Playlist(mContext.getResources().getText(R.string.all).toString(), Playlist.Types.ALL_ID,
				R.drawable.all);
		// May create the favourites playlist the first time, through getId.
		final Playlist favourites = getFavouritePlaylist();
		final Playlist mostPlayed = getMostPlayedPlaylist();
		final Playlist lastPlayed = getLastPlayedPlaylit();
		final Playlist recentlyAdded = getRecentlyAddedPlaylist();
		// The order added here is the display order: all, favourites, most played, last played,
		// recently added.
		pl.add(all);
		pl.add(favourites);
		pl.add(mostPlayed);
		pl.add(lastPlayed);
		pl.add(recentlyAdded);
		return pl;
	}

	public Playlist getFavouritePlaylist() {
		return new Playlist(Utils.getStringResourceByName(mContext, "favourites"), getId("favourites"),
				R.drawable.favourite);
	}

	public Playlist getRecentlyAddedPlaylist() {
		return new Playlist(Utils.getStringResourceByName(mContext, "recently_added"), Playlist.Types.RECENTLY_ADDED_ID,
				R.drawable.playlist);
	}

	public Playlist getLastPlayedPlaylit() {
		return new Playlist(Utils.getStringResourceByName(mContext, "last_played"), Playlist.Types.LAST_PLAYED_ID,
				R.drawable.playlist);
	}

	public Playlist getMostPlayedPlaylist() {
		return new Playlist(Utils.getStringResourceByName(mContext, "most_played"), Playlist.Types.MOST_PLAYED_ID,
				R.drawable.most_played);
	}

	/**
	 * Returns array of playlist objects inserted by user.
	 */
	public ArrayList<Playlist> getPlaylists() {
		loadPlaylists();
		return mPlaylists;
	}

	/**
	 * Counts member rows for this song; a null or empty cursor counts as not present.
	 */
	public boolean isSongInPlaylist(int songId, int playlistId) {
		final Cursor c = mContext.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				new String[] {"COUNT (*)"}, "audio_id = ?", new String[] {String.valueOf(songId)}, null);
		int count = 0;
		if (c != null && c.moveToFirst()) {
			count = c.getInt(0);
			c.close();
		}
		return count != 0;
	}

	public void addSongToPlaylist(int songId, int playlistId) {
		Utils.log(getClass(), "Pridavam");
		// New member goes after the current ones, e.g. a playlist with 3 members gives play order
		// 4; an existing membership is not checked, so the same song can be added twice.
		int count = getPlaylistSize(playlistId);
		ContentValues c = new ContentValues();
		c.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count + 1);
		c.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		mContext.getContentResolver().insert(uri, c);
	}

	/**
	 * Method to add all songs to playlist with specific id.
	 * 
	 * @param id - playlist id.
	 */
	public void addAllSongsToPlaylist(int id) {
		Utils.log(getClass(), "Adding all songs to playlist");
		clearPlaylist(id);
		final Cursor pc = getAllSongs();
		final int size = pc.getCount();
		if (size > 0) {
			ContentValues[] values = new ContentValues[size];
			for (int i = 0; i < size; i++) {
				pc.moveToPosition(i);
				values[i] = new ContentValues();
				values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
				values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, pc.getInt(0));
			}
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
			mContext.getContentResolver().bulkInsert(uri, values);
			Utils.log(getClass(), "Songs added of size of " + size);
		}
		pc.close();
	}

	/**
	 * Method to get size of playlist specified by the id.
	 * 
	 * @param id of playlist.
	 * @return size of playlist specified by id.
	 */
	private int getPlaylistSize(int id) {
		final String[] cols = {"count(*)"};
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
		final Cursor cur = mContext.getContentResolver().query(uri, cols, null, null, null);
		cur.moveToFirst();
		final int base = cur.getInt(0);
		cur.close();
		return base;
	}

	/**
	 * Expects the song id in column 0, which holds for both song and member projections; each song
	 * is deleted from MediaStore and both histories, and the cursor is closed.
	 */
	private void deleteSongs(Cursor c) {
		if (c != null && c.moveToFirst()) {
			do {
				deleteSong(c.getInt(0), 0);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
	}

	public void deleteGenre(int genreId) {
		final Cursor c = getGenreSongs(genreId);
		deleteSongs(c);
	}

	public void deleteAlbum(int albumId) {
		final Cursor c = getCategorySongs(albumId, "album_id");
		deleteSongs(c);
	}

	public void deleteArtist(int artistId) {
		final Cursor c = getCategorySongs(artistId, "artist_id");
		deleteSongs(c);
	}

	/**
	 * Deletes the media row, then drops the song from the last-played and most-played histories so
	 * merged history cursors stop returning it.
	 */
	public void deleteSong(int sid, int pid) {
		final String where = "_id = ?";
		final String[] projection = {String.valueOf(sid)};
		mContext.getContentResolver().delete(QueryOptions.songUri, where, projection);
		mLastPlayedDao.removeSong(sid);
		mMostPlayedDao.removeSong(sid);
	}

	public void removeSongFromPlaylist(int songId, int pid) {
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", pid);
		final String where = "audio_id = ?";
		final String[] projection = {String.valueOf(songId)};
		mContext.getContentResolver().delete(uri, where, projection);
	}

	/**
	 * Cleans up given name and also makes sure, that new name is not same as already created.
	 */
	private String validateNameAndTrim(String name) {
		StringBuilder nameSb = new StringBuilder(name.toLowerCase());
		nameSb.setCharAt(0, Character.toUpperCase(nameSb.charAt(0)));
		name = nameSb.toString();
		for (Playlist p : mPlaylists) {
			if (p.name.equals(name)) {
				// name already exists
				return null;
			}
		}
		String[] reservedWords = Utils.reservedWords;
		for (String n : reservedWords) {
			if (n.equals(name)) {
				return null;
			}
		}
		return name;
	}

	/**
	 * Method to create playlist.
	 */
	public Playlist createPlaylist(String name, boolean validate) {
		Playlist p;
		if (validate) {
			name = validateNameAndTrim(name);
			if (name == null) {
				return null;
			}
		}
		final ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.Playlists.NAME, name);
		final Uri uri = mContext.getContentResolver().insert(QueryOptions.playlistUri, cv);
		p = new Playlist(name, Integer.parseInt(uri.getLastPathSegment()));
		if (validate) {
			mPlaylists.add(p);
			notifyAdd(p);
		}
		return p;
	}

	public Playlist createPlaylist(String name) {
		return this.createPlaylist(name, true);
	}

	/**
	 * Returns false without touching MediaStore when the new title fails validation; otherwise the
	 * row, the passed object's name and the listeners are all updated.
	 */
	public boolean renamePlaylist(Playlist pl, String title) {
		boolean b = false;
		final String s = validateNameAndTrim(title);
		if (s != null) {
			final ContentValues cv = new ContentValues();
			cv.put(MediaStore.Audio.Playlists.NAME, s);
			mContext.getContentResolver().update(QueryOptions.playlistUri, cv, "_id = ?",
					new String[] {String.valueOf(pl.id)});
			pl.name = s;
			notifyUpdate(pl);
			b = true;
		}
		return b;
	}

	public void removePlaylist(int id) {
		// Builds the playlist from its MediaStore row, so the id must belong to a playlist that
		// exists.
		final Playlist p = getPlaylistInfo(id, 0, "");
		removePlaylist(p);
	}

	public void removePlaylist(Playlist p) {
		mContext.getContentResolver().delete(QueryOptions.playlistUri, "_id = ?",
				new String[] {String.valueOf(p.id)});
		mPlaylists.remove(p);
		notifyRemove(p);
	}

	/**
	 * Listeners are called synchronously, in registration order, on the caller's thread.
	 */
	private void notifyAdd(Object p) {
		for (INotifyAble l : mListeners) {
			l.addItem(p);
		}
	}

	private void notifyRemove(Object p) {
		for (INotifyAble l : mListeners) {
			l.removeItem(p);
		}
	}

	private void notifyUpdate(Object p) {
		for (INotifyAble l : mListeners) {
			l.updateItem(p);
		}
	}

	public void registerNotifyAbleListener(INotifyAble listener) {
		mListeners.add(listener);
	}

	public void removeNotifyAbleListener(INotifyAble listener) {
		mListeners.remove(listener);
	}

	/**
	 * When the cursor lacks an artist column the song is fetched again by id; otherwise the values
	 * are read through the cached ColumnHolder indexes.
	 */
	public Song populateSong(Cursor c) {
		Song song = null;
		if (c != null) {
			final int id = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
			if (c.getColumnIndex(MediaStore.Audio.Media.ARTIST) == -1) {
				return getSong(id);
			}
			if (holder == null) {
				holder = new ColumnHolder();
				holder.songId = c.getColumnIndex(MediaStore.Audio.Media._ID);
				holder.albumId = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
				holder.songName = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
				holder.artist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
				holder.path = c.getColumnIndex(MediaStore.Audio.Media.DATA);
				holder.albumName = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
				holder.duration = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
			}
			final int albumId = c.getInt(holder.albumId);
			final String songName = c.getString(holder.songName);
			final String artist = c.getString(holder.artist);
			final String path = c.getString(holder.path);
			final String albumName = c.getString(holder.albumName);
			final int duration = c.getInt(holder.duration);
			song = new Song(songName, artist, albumName, path, id, albumId, duration);
		}
		return song;
	}

	/**
	 * Returns null when the position is outside the cursor.
	 */
	public Song populateSong(Cursor c, int position) {
		if (c != null && c.moveToPosition(position)) {
			return populateSong(c);
		} else {
			return null;
		}
	}

	/**
	 * Shared selections, projections, sort orders and URIs for the queries above.
	 */
	private static class QueryOptions {
		public static final String sortSongsByTitle = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
		public static final String sortSongsByDate = MediaStore.Audio.Media.DATE_ADDED + " DESC";
		public static final String sortPlaylistByDate = MediaStore.Audio.Playlists.DATE_ADDED + " DESC";
		public static final String songSelection = "is_music != 0";
		/**
		 * Filled by selectionExcludePremade so loadPlaylists hides the two premade playlists.
		 */
		public static final String whereExcludePremade = MediaStore.Audio.Playlists.NAME + " NOT IN (?, ?)";
		public static final String[] playlistProjection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
		public static final String[] songProjectionFromPlaylist = {MediaStore.Audio.Playlists.Members.AUDIO_ID + " as _id",
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
		public static final String[] selectionExcludePremade = {"favourites", "most_played"};
		public static final Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		public static final String[] songProjection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
		public static final Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Clears playlist specified by id.
	 * 
	 * @param id - playlist id
	 */
	public void clearPlaylist(int id) {
		Utils.log(getClass(), "Clearing playlist");
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
		this.mContext.getContentResolver().delete(uri, null, null);
	}
}
