/*
 * Shows the songs of one playlist in a list and lets the user play, shuffle, edit or manage them.
 * The playlist comes from the fragment's arguments, either a given bundle or the current queue's
 * playlist. onResume reads those arguments, starts a cursor loader keyed by the playlist id, and
 * attaches the click listeners. onLoadFinished passes the cursor to the adapter, which fills each
 * row through a cached ViewHolder. onPause detaches the listeners and destroys the loader, so
 * every resume rebuilds the adapter and reloads the data.
 */
package cz.dalvenex.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.GameActivity;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.services.Player;

public class PlaylistFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Also used as the loader id, so onCreateLoader and onLoadFinished only react to the loader
	 * started for this playlist.
	 */
	private int playlistId = Playlist.Types.ALL_ID;
	/**
	 * Second key used with playlistId to pick the songs when loading or playing; stays 0 unless
	 * onResume reads it from the arguments.
	 */
	private int extraId = 0;
	private String name;
	
	private ListView mSongList;
	private Button mEditButton;
	private Button mPlayShuffleButton;
	private TextView mPlaylistTitle;
	private SongListAdapter mAdapter;
	/**
	 * One shared image loader and one set of default display options serve the album covers of
	 * every row.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = Utils.getDefaultImageLoaderOptions();

	
	/**
	 * Create the fragment based on bundle
	 * 
	 * <p>
	 * Without a bundle the playlist of the current queue is used.
	 * </p>
	* */
	public static PlaylistFragment newInstance(Bundle b){
		
		// With no bundle, the id, extra id and name are copied from the playlist the queue is
		// playing now, so the fragment shows what is currently playing.
		if(b == null){
			int plId = Queue.getInstance().getPlaylist().id;
			int extraId = Queue.getInstance().getPlaylist().extraId;
			b = new Bundle();
			b.putInt("playlist_id", plId);
			b.putInt(Attributes.EXTRA_ID, extraId);
			b.putString(Attributes.NAME, Queue.getInstance().getPlaylist().name);
		}
		PlaylistFragment fragment = new PlaylistFragment();
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_song_list, container, false);
		mPlaylistTitle = (TextView) view.findViewById(R.id.playlist_title);
		mSongList = (ListView) view.findViewById(R.id.songs_list);
		mEditButton = (Button) view.findViewById(R.id.edit_button);
		mPlayShuffleButton = (Button) view.findViewById(R.id.shuffle_all_button);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new adapter with no cursor is made on every resume; rows appear once onLoadFinished
		// passes it a cursor.
		mAdapter = new SongListAdapter(getActivity(), null, 0);
		mSongList.setAdapter(mAdapter);
		// An argument bundle without "playlist_id" falls back to the all-songs playlist.
		playlistId = getArguments().getInt("playlist_id",Playlist.Types.ALL_ID);
		// The extra id is read only for ids up to Playlist.Types.ARTISTS; for larger ids extraId
		// keeps its earlier value, which is 0 on the first resume.
		if(playlistId <= Playlist.Types.ARTISTS){
			extraId = getArguments().getInt(Attributes.EXTRA_ID);
		}
		// A missing name becomes the localized "unknown" text, and that text then triggers a
		// lookup of the real name from AudioProvider.
		name = getArguments().getString(Attributes.NAME, getResources().getText(R.string.unknown).toString());
		if(name.equals(getResources().getText(R.string.unknown).toString())){
			//find the playlist name
			name = AudioProvider.getInstance().findPlaylistName(playlistId, extraId);
		}
		// The loader id equals playlistId, the value onCreateLoader and onLoadFinished compare
		// against.
		getActivity().getSupportLoaderManager().initLoader(playlistId, null, this);
		mPlaylistTitle.setText(Utils.getStringResourceByName(getActivity(), name));
		
		mSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,final long id) {
				
				
				Bundle b = new Bundle();
				Utils.log(getClass(), "clicking on item pl " + playlistId + " song "+id);
				// The item id from a CursorAdapter is the row's _id column, here taken as the song
				// id and narrowed to int.
				b.putInt("song_id", (int) id);
				b.putInt("playlist_id", playlistId);
				b.putInt(Attributes.EXTRA_ID, extraId);
				b.putString(Attributes.NAME, name);
				// Playback starts before the switch to the current-song screen, and the bundle
				// lets that screen return to this same playlist.
				startPlaying(playlistId, (int) id, extraId);
				gotoFragment(HomeScreen.Frame.currentSong, b);
			}
		});
		
		mSongList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positive playlist ids get the full song menu; zero and negative ids get the
				// premade menu, which has no "remove from playlist" entry.
				if(playlistId > 0)
					createSongDialogBox((int) id);
				else
					createPremadeSongDialogBox((int) id);
				return true;
			}
		});
		
		// After the button has been removed once its parent is null, so the check stops a later
		// resume from casting a null parent; in that case the else branch only sets a listener on
		// the detached button.
		if(playlistId < 0 && mEditButton.getParent() != null){
			//premade playlists can't be edited
			((ViewGroup)mEditButton.getParent()).removeView(mEditButton);
		} else {
			mEditButton.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putInt("playlist_id", playlistId);
					gotoFragment(HomeScreen.Frame.editPlaylist,b);	
				}
			});
		}
		
		mPlayShuffleButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final Intent intent = new Intent(getActivity().getBaseContext(),Player.class);
				intent.setAction("com.android.music.musicservicecommand");
				intent.putExtra("playlist_id", playlistId);
				intent.putExtra(Attributes.EXTRA_ID, extraId);
				// Song id -1 together with the "play_shuffle" command asks the Player service to
				// shuffle the whole playlist, not to start at a chosen song.
				intent.putExtra("song_id", -1);
				intent.putExtra("command", "play_shuffle");
				getActivity().startService(intent);	
			}
		});
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader loader = null;
		// Any other loader id returns null. The recently-added and all-songs playlists have their
		// own loaders; every other id is loaded by id and extra id.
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
		// Cursors from a loader with another id are ignored, so they never replace the rows of
		// this playlist.
		if (loader.getId() == playlistId) {
			mAdapter.changeCursor(data);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null through changeCursor also closes the old cursor, so the adapter holds no
		// stale data after a reset.
		mAdapter.changeCursor(null);
	}
	
	private void createSongDialogBox(final int sid){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setItems(R.array.dialog_song,  new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					// The which values are item positions in R.array.dialog_song, given through
					// the DialogOptions constants.
					case DialogOptions.PLAY_GAME:
						Intent i = new Intent(getActivity(), GameActivity.class);
						i.putExtra("song_id", sid);
						i.putExtra("playlist_id", playlistId);
						i.putExtra(Attributes.EXTRA_ID, extraId);
						i.putExtra(Attributes.NAME, name);
						startActivity(i);
						break;
					case DialogOptions.ADD_TO:
						gotoAddTo(sid);
						break;
					case DialogOptions.REMOVE_FROM_PLAYLIST:
						// Removal happens only after the user confirms; it takes the song out of
						// this playlist, while DELETE deletes the song itself.
						Utils.confirmationDialog(getActivity(),R.string.really_remove_from_playlist, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialogInterface, int i) {
								AudioProvider.getInstance().removeSongFromPlaylist(sid, playlistId);
								
							}
						});
						break;
					case DialogOptions.DELETE:
						Utils.confirmationDialog(getActivity(),R.string.really_delete_song, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialogInterface, int i) {
								AudioProvider.getInstance().deleteSong(sid, playlistId);	
							}
						});
						break;
					default:
						break;
				}
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Sends the song, the playlist and its name to the add-to screen so it can add the song to
	 * another playlist and come back here.
	 */
	private void gotoAddTo(int sid){
		Bundle b = new Bundle();
		b.putInt("song_id", sid);
		b.putInt("playlist_id", playlistId);
		b.putString(Attributes.NAME, name);
		gotoFragment(HomeScreen.Frame.addTo, b);
	}
	
	private void createPremadeSongDialogBox(final int sid){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setItems(R.array.dialog_song_premade,  new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case DialogOptions.PLAY_GAME:
						Intent i = new Intent(getActivity(), GameActivity.class);
						i.putExtra("song_id", sid);
						i.putExtra(Attributes.EXTRA_ID, extraId);
						i.putExtra("playlist_id", playlistId);
						i.putExtra(Attributes.NAME, name);
						startActivity(i);
						break;
					case DialogOptions.ADD_TO:
						gotoAddTo(sid);
						break;
					
					// DELETE_PREMADE is matched against R.array.dialog_song_premade, where delete
					// sits at position 2.
					case DialogOptions.DELETE_PREMADE:
						Utils.confirmationDialog(getActivity(),R.string.really_delete_song, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialogInterface, int i) {
								AudioProvider.getInstance().deleteSong(sid, playlistId);	
							}
						});
						break;
					default:
						break;
				}
			}
		});
		
		builder.create().show();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Listeners are cleared here and set again in onResume, so no click reaches the fragment
		// while it is paused.
		mSongList.setOnItemClickListener(null);
		mSongList.setOnItemLongClickListener(null);
		mEditButton.setOnClickListener(null);
		mPlayShuffleButton.setOnClickListener(null);
		// Destroying the loader means the next onResume starts a new one through initLoader, which
		// may use a different playlist id.
		getActivity().getSupportLoaderManager().destroyLoader(playlistId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
			// The ViewHolder stored in the view's tag saves the findViewById calls when a recycled
			// row is bound again.
			ViewHolder holder = (ViewHolder)view.getTag();
			if(holder == null){
				holder = new ViewHolder();
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.interpret = (TextView)view.findViewById(R.id.interpret);
				holder.cover_album = (ImageView) view.findViewById(R.id.cover_image);
				view.setTag(holder);
			}
			setData(cursor, holder);
		}
		
		private void setData(Cursor c, ViewHolder holder){
			holder.id = c.getInt(AudioProvider.ColumnIndexes.SONG_ID);
			holder.title.setText(c.getString(AudioProvider.ColumnIndexes.TITLE));
			// The title is selected and focused each time a row is bound, whether the row is new
			// or recycled.
			holder.title.setSelected(true);
			holder.title.requestFocus();
			holder.interpret.setText(c.getString(AudioProvider.ColumnIndexes.INTERPRETER));
			
			// The cover is loaded asynchronously from the media store's album-art URI, built by
			// appending the row's album id.
			imageLoader.displayImage("content://media/external/audio/albumart/"+c.getInt(AudioProvider.ColumnIndexes.ALBUM_ID), holder.cover_album, options);
		}
	}
	
	private static class ViewHolder{
		int id;
		TextView title;
		TextView interpret;
		ImageView cover_album;
	}
	
	/**
	 * These values are positions in the song dialog arrays; DELETE_PREMADE shares 2 with
	 * REMOVE_FROM_PLAYLIST, which works only because each is used in a different switch.
	 */
	private static class DialogOptions{
		public static final int PLAY_GAME = 0;
		public static final int ADD_TO = 1;
		public static final int REMOVE_FROM_PLAYLIST = 2;
		public static final int DELETE = 3;	
		public static final int DELETE_PREMADE = 2;	
	}
	public static class Attributes{
		/**
		 * ID associated with this name
		 * */
		public static final String EXTRA_ID = "extra_id";
		/**
		 * What is the name of the playlist 
		 * */
		public static final String NAME = "name";
	}
}
