/*
 * Lets the user tick songs into or out of one playlist, rename it or delete it. Two loaders on the
 * activity's loader manager feed a single adapter: ALL_SONG_LOADER supplies the rows, filtered by
 * the search text, as the adapter's main cursor, and the loader keyed by the playlist id supplies
 * the playlist's songs. The adapter scans those songs to draw each row's check mark. Row taps and
 * the select-all text write straight to AudioProvider and change no views themselves; the check
 * marks change when the loaders deliver new cursors. Listeners and both loaders are set up in
 * onResume and removed in onPause.
 */
package cz.dalvenex.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.other.Utils;

/**
 * Fragment for editing a single playlist. Holds simple seekable selection of all available songs
 *
 */
public class EditPlaylistFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	private SongSelectionAdapter mAdapter;
	/**
	 * Caches a row's views plus whether its song was in the playlist when the row was last bound.
	 */
	private static class ViewHolder{
		public TextView sSongTitle;
		public TextView sAlbumInterpret;
		public ImageView sChecked;
		/**
		 * Read by the row click handler to decide between adding and removing the song.
		 */
		public boolean checked;
	}
	private Button mAddButton;
	private TextView mTitle;
	private RelativeLayout mSearchView;
	private ImageButton mClearButton;
	private Button mDeleteButton;
	private Button mRenameButton;
	private TextView mCheckBox;
	private EditText mSearchInput;
	private ListView songSelection;
	private Playlist mPlaylist;
	
	/**
	 * args is expected to hold "playlist_id"; onResume reads it with getArguments(), so args must
	 * not be null.
	 */
	public static final EditPlaylistFragment newInstance(Bundle args){
		EditPlaylistFragment fr = new EditPlaylistFragment();
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public android.view.View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_playlist, container, false);
		mTitle = (TextView)view.findViewById(R.id.playlist_title);
		mSearchView  = (RelativeLayout)view.findViewById(R.id.search_view);
		mClearButton  = (ImageButton)view.findViewById(R.id.clear_search_button);
		songSelection = (ListView)view.findViewById(R.id.song_selection);
		mAddButton = (Button)view.findViewById(R.id.add_songs_to_playlsit);
		mCheckBox = (TextView)view.findViewById(R.id.select_all_checkbox);
		mRenameButton = (Button)view.findViewById(R.id.playlist_rename_button);
		mDeleteButton = (Button)view.findViewById(R.id.playlist_remove_button);
		mSearchInput = (EditText)view.findViewById(R.id.search_input);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// A fresh adapter starts with no cursors on each resume; both loaders fill it through
		// onLoadFinished.
		mAdapter = new SongSelectionAdapter(getActivity(),null,null,0);
		// ALL_SONG_LOADER is the all-songs list filtered by filter. The playlist's own id is the
		// loader for its contents, and onCreateLoader checks ALL_SONG_LOADER first.
		getActivity().getSupportLoaderManager().initLoader(AudioProvider.Loaders.ALL_SONG_LOADER,null,this);
		// All songs are used when no playlist_id argument was given.
		final int id = getArguments().getInt("playlist_id",Playlist.Types.ALL_ID);
		mPlaylist  = AudioProvider.getInstance().getPlaylistInfo(id,0,"");
		
		// A playlist named "favourites" cannot be renamed or deleted: rename is removed from the
		// layout, delete is hidden but keeps its space, and neither gets a listener.
		if(mPlaylist.name.equals("favourites")){
			mRenameButton.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.INVISIBLE);
		}else{
			mRenameButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					renamePlaylist();
				}
			});
			mDeleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.confirmationDialog(getActivity(), R.string.really_delete,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// After removal the fragment leaves for the home frame.
							AudioProvider.getInstance().removePlaylist(mPlaylist);
							gotoFragment(HomeScreen.Frame.home);
						}
					});
				}
			});
		}
		// Second loader, keyed by the playlist's own id, delivers the playlist contents to
		// onLoadFinished.
		getActivity().getSupportLoaderManager().initLoader(id,null,this);
		// The name is passed through Utils.getStringResourceByName for display.
		mTitle.setText(Utils.getStringResourceByName(getActivity(), mPlaylist.name));
		songSelection.setAdapter(mAdapter);
		mSearchInput.addTextChangedListener(mTextWatcher);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the playlist with the id from the arguments and the loaded playlist's
				// name.
				goToPlaylist(id, mPlaylist.name);
			}
		});
		mCheckBox.setOnClickListener(mCheckedListener);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchInput.setText("");
			}
		});
		songSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				// vh.checked is the state at the last bind, so a tap adds an unticked song and
				// removes a ticked one.
				final ViewHolder vh = (ViewHolder) view.getTag();
				if(!vh.checked){
					// The adapter's row id is cast to int and used as the song id.
					AudioProvider.getInstance().addSongToPlaylist((int)id, mPlaylist.id);
				}else{
					AudioProvider.getInstance().removeSongFromPlaylist((int)id, mPlaylist.id);
				}				
			}
		});
	}
	/**
	 * Builds the rename dialog; the positive button's real listener is attached in onShow so a
	 * rejected name keeps the dialog open.
	 */
	private final void renamePlaylist(){
		final EditText playlistTitle = new EditText(getActivity());
		playlistTitle.setText(mPlaylist.name);
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.rename)
		.setView(playlistTitle)
		.setPositiveButton(android.R.string.ok,null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialogInterface) {
		        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view){
		            	final String playlistName = playlistTitle.getText().toString().trim();
		            	// A blank or whitespace-only name is rejected, as is any name that
		            	// AudioProvider.renamePlaylist does not accept; both show the
		            	// invalid_input toast.
		            	if(!playlistName.equals("") && AudioProvider.getInstance().renamePlaylist(mPlaylist,playlistName)){
							mTitle.setText(mPlaylist.name);
		            		dialog.dismiss();
		            	}else{
		            		Toast.makeText(getActivity(), R.string.invalid_input, Toast.LENGTH_LONG).show();
		            		Utils.log(getClass(),"err");
		            	}
		            }
		        });
		    }
		});
		dialog.show();
	}

	
	@Override
	public void onPause() {
		super.onPause();
		mAddButton.setOnClickListener(null);
		mCheckBox.setOnClickListener(null);
		mRenameButton.setOnClickListener(null);
		mDeleteButton.setOnClickListener(null);
		mClearButton.setOnClickListener(null);
		mSearchInput.removeTextChangedListener(mTextWatcher);
		// Both loaders started in onResume are destroyed, so a new resume creates them again with
		// current arguments and filter.
		getActivity().getSupportLoaderManager().destroyLoader(AudioProvider.Loaders.ALL_SONG_LOADER);
		getActivity().getSupportLoaderManager().destroyLoader(mPlaylist.id);
	}

	/**
	 * ALL_SONG_LOADER reads the filter field only when it is created, which is why
	 * afterTextChanged restarts it instead of reusing it.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than ALL_SONG_LOADER or the playlist id gets no loader.
		return (id == AudioProvider.Loaders.ALL_SONG_LOADER)?AudioProvider.getInstance().getAllSongsLoader(filter):(id == mPlaylist.id)? AudioProvider.getInstance().getSpecificPlaylistLoader(id,0):null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == AudioProvider.Loaders.ALL_SONG_LOADER){
			mAdapter.changeCursor(data);
			// The toggle text compares all song rows with the playlist rows: 120 songs and 120 in
			// the playlist shows "none", 119 shows "search_all".
			mCheckBox.setText((data.getCount() == mAdapter.getCustomCount())?R.string.none:R.string.search_all);
		}else if(loader.getId() == mPlaylist.id){
			Utils.log(getClass(),"Reloaduju custom list");
			// The playlist loader can finish before the all-songs loader; with no main cursor yet,
			// the toggle text is left unchanged.
			if(mAdapter.getCursor() != null){
				mCheckBox.setText((data.getCount() == mAdapter.getCursor().getCount())?R.string.none:R.string.search_all);
			}
			// Only swaps the playlist cursor and redraws rows; the main cursor is untouched.
			mAdapter.init(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears only the main cursor; the playlist cursor held by the adapter is left as it is.
		mAdapter.changeCursor(null);
	}
	/**
	 * Null until the search text is first edited; passed to getAllSongsLoader when that loader is
	 * created.
	 */
	private String filter = null;
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			filter = s.toString();
			
			getActivity().getSupportLoaderManager().restartLoader(AudioProvider.Loaders.ALL_SONG_LOADER, null, EditPlaylistFragment.this);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mSearchView.getLayoutParams();
			// An empty search shows the select-all toggle and removes ALIGN_PARENT_RIGHT; any text
			// hides the toggle and aligns the search view to the parent's right edge.
			if(filter.equals("")){
				mCheckBox.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
			}else{
				mCheckBox.setVisibility(View.GONE);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,1);
			}
			mSearchView.setLayoutParams(params);
			mSearchView.invalidate();	
		}
	};
	
	private View.OnClickListener mCheckedListener = new View.OnClickListener() {
		
		@Override
		public void onClick (final View v) {
			// The action is chosen from the toggle's current text: "search_all" ticks everything,
			// any other text clears the playlist.
			if(((TextView)v).getText().equals(getResources().getString(R.string.search_all))){
				Utils.log(getClass(),"Checkuju all");
				mAdapter.checkAll();
			}else{
				Utils.log(getClass(),"Uncheckuju all");
				mAdapter.uncheckAll();
			}
		}
	};
	private class SongSelectionAdapter extends CursorAdapter{
		private final LayoutInflater mInflater;
		/**
		 * Playlist contents cursor; its first column is compared with song ids.
		 */
		private Cursor sPlaylist;

		public SongSelectionAdapter(Context context, Cursor c, Cursor playlist,int flags) {
			super(context, c, flags);
			sPlaylist = playlist;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void init(Cursor playlist){
			Utils.log(getClass(),"inituju adapter dataset changed");
			this.sPlaylist = playlist;
			this.notifyDataSetChanged();
		}
		/**
		 * Zero when no playlist cursor has arrived yet.
		 */
		public int getCustomCount(){
			return (sPlaylist == null)?0:sPlaylist.getCount();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			return mInflater.inflate(R.layout.song_selection_row,viewGroup, false);
		}
		/**
		 * Linear scan of the playlist cursor for each bound row; it moves that cursor's position
		 * and returns false when no playlist cursor is set.
		 */
		private boolean hasSongById(final int id){
			final int size;
			boolean found = false;
			if(sPlaylist != null){
				size = sPlaylist.getCount();
				for(int i = 0; i < size; ++i){
					sPlaylist.moveToPosition(i);
					if(sPlaylist.getInt(0) == id){
						return true;
					}
				}
				return found;
			}else{
				return found;
			}
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Song fields are read from the current row of the main cursor.
			final Song s = AudioProvider.getInstance().populateSong(cursor);
			ViewHolder holder = (ViewHolder)view.getTag();
			if(holder == null){
				holder = new ViewHolder();
				holder.sChecked = (ImageView)view.findViewById(R.id.select_song);
				holder.sSongTitle = (TextView)view.findViewById(R.id.song_title);
				holder.sAlbumInterpret = (TextView)view.findViewById(R.id.album_interpret);
				view.setTag(holder);
			}
			// The check mark is recomputed on every bind, since recycled rows keep an old holder.
			holder.checked = hasSongById(s.id);
			holder.sChecked.setImageResource((holder.checked)?R.drawable.checked:R.drawable.unchecked);
			holder.sSongTitle.setText(s.name);
			holder.sAlbumInterpret.setText(s.album+" "+s.artist);	
		}
		/**
		 * The toggle is hidden while a search filter is set, so this is reached only with the full
		 * song list shown.
		 */
		public void checkAll(){
			AudioProvider.getInstance().addAllSongsToPlaylist(mPlaylist.id);
		}
		public void uncheckAll(){
			AudioProvider.getInstance().clearPlaylist(mPlaylist.id);
		}
	}
}
