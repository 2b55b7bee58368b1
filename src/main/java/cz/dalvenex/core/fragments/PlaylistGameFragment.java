/*
 * Lets the user pick a song for a game from the playlist the queue is currently playing. onResume
 * reads the playlist id and extra id from the queue, starts a cursor loader with the playlist id
 * as its key, and sets the title from AudioProvider's playlist info. The adapter marks the row of
 * the currently playing song as selected. A tap passes the song id to the hosting ChangeActivity
 * through resultOk, and onPause clears the listener and destroys the loader.
 */
package cz.dalvenex.core.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.ChangeActivity;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.other.Utils;

/**
 * this is for selecting a song for the game
 * */
public class PlaylistGameFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Also the loader id; it is taken from the queue on every resume, not from fragment arguments.
	 */
	private int playlistId = Playlist.Types.ALL_ID;
	private int extraId = 0;
	
	private ListView mSongList;
	private TextView mPlaylistTitle;
	private SongListAdapter mAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = Utils.getDefaultImageLoaderOptions();

	
	/**
	 * Create the fragment; the playlist of the current queue is shown
	* */
	public static final PlaylistGameFragment newInstance(){
		// No arguments are needed because onResume always reads the playlist from the queue.
		return new PlaylistGameFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_song_game_select, container, false);
		mPlaylistTitle = (TextView) view.findViewById(R.id.playlist_title);
		mSongList = (ListView) view.findViewById(R.id.songs_list);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new, empty adapter is made on every resume; it gets its rows when the loader finishes.
		mAdapter = new SongListAdapter(getActivity(), null, 0);
		mSongList.setAdapter(mAdapter);
		playlistId = Queue.getInstance().getPlaylist().id;
		extraId = Queue.getInstance().getPlaylist().extraId;
		getActivity().getSupportLoaderManager().initLoader(playlistId, null, this);
		// When no playlist info is found the title is left unchanged.
		Playlist list = AudioProvider.getInstance().getPlaylistInfo(playlistId, extraId, Queue.getInstance().getPlaylist().name);
		if(list != null){
			mPlaylistTitle.setText(Utils.getStringResourceByName(getActivity(), list.name));
		}
		
		mSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,final long id) {
				((ChangeActivity) getActivity()).resultOk((int) id);
			}
		});
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader loader = null;
		// Only the loader whose id matches the current playlist is created; any other id returns
		// null.
		if(id == playlistId){
			switch(playlistId){
				case Playlist.Types.RECENTLY_ADDED_ID:
					loader = AudioProvider.getInstance().getRecentlyAddedSongsLoader();
					break;
				case Playlist.Types.ALL_ID:
					loader = AudioProvider.getInstance().getAllSongsLoader(null);
					break;
				default:
					loader = AudioProvider.getInstance().getSpecificPlaylistLoader(playlistId,extraId);
					break;
			}
		}
		return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Cursors from loaders with other ids are ignored.
		if (loader.getId() == playlistId) {
			mAdapter.changeCursor(data);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}
	

	@Override
	public void onPause() {
		super.onPause();
		mSongList.setOnItemClickListener(null);
		// The loader is destroyed so the next resume loads again, picking up any change to the
		// queue's playlist.
		getActivity().getSupportLoaderManager().destroyLoader(playlistId);
	}

	@SuppressWarnings("unused")
	private class SongListAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		@SuppressWarnings("deprecation")
		public SongListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			return mInflater.inflate(R.layout.song_row, viewGroup, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The row's views are looked up once and cached in its tag for later binds.
			ViewHolder holder = (ViewHolder)view.getTag();
			if(holder == null){
				holder = new ViewHolder();
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.interpret = (TextView)view.findViewById(R.id.interpret);
				holder.cover_album = (ImageView) view.findViewById(R.id.cover_image);
				view.setTag(holder);
			}
			holder.id = cursor.getInt(AudioProvider.ColumnIndexes.SONG_ID);
			// If the cursor has no "album" column it lacks the song details, so the full row is
			// queried for each song and closed after use, even when it is empty.
			if(cursor.getColumnIndex("album") == -1){//not full cursor
				Cursor c = AudioProvider.getInstance().getSongCursor(cursor.getInt(AudioProvider.ColumnIndexes.SONG_ID));
				if(c != null && c.moveToFirst()){
					setData(c, holder);
				}
				if(c != null){
					c.close();
				}
			}else{
				setData(cursor, holder);
			}
			Utils.log(getClass(), "Song " + holder.id);
			Utils.log(getClass(), "Current Song " +  Queue.getInstance().getCurrentSong().id);
			// Only the row of the song the queue is playing is selected; recycled rows are cleared
			// so the mark doesn't move with reused views.
			if(holder.id == Queue.getInstance().getCurrentSong().id){
				view.setSelected(true);
			}else{
				view.setSelected(false);
			}
			
		}
		
		private void setData(Cursor c, ViewHolder holder){
			holder.title.setText(c.getString(AudioProvider.ColumnIndexes.TITLE));
			holder.interpret.setText(c.getString(AudioProvider.ColumnIndexes.INTERPRETER));
			// Cover art is loaded asynchronously from the album-art URI built from the album id.
			imageLoader.displayImage("content://media/external/audio/albumart/"+c.getInt(AudioProvider.ColumnIndexes.ALBUM_ID), holder.cover_album, options);
		}
	}
	
	private static class ViewHolder{
		int id;
		TextView title;
		TextView interpret;
		ImageView cover_album;
	}
}
