/*
 * Lists songs from AudioProvider's all-songs loader, narrowed by the text in the search field,
 * through a cursor adapter that turns each row's album id into a cover loaded by ImageLoader.
 * Listeners and the loader exist only between onResume and onPause. Each text change stores the
 * new filter and restarts the loader, whose onCreateLoader reads that field, so the filter must be
 * set before the restart. New cursors reach the list through onLoadFinished and are dropped in
 * onLoaderReset.
 */
package cz.dalvenex.core.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.other.Utils;

/**
 * Searches all songs by title, artist or album as the user types. A tap plays the song from the
 * all-songs playlist and opens the current song screen.
 */
public class SearchFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The id is registered on the activity's loader manager rather than the fragment's, which is
	 * why onPause destroys it explicitly.
	 */
	private static final int LOADER = AudioProvider.Loaders.ALL_SONG_LOADER;

	private EditText mSearchInput;
	private View mClearButton;
	private ListView mSongList;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Null until the user types anything; onCreateLoader reads it each time a loader is built.
	 */
	private String filter = null;

	public static SearchFragment newInstance() {
		return new SearchFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		mSearchInput = (EditText) view.findViewById(R.id.search_input);
		mClearButton = view.findViewById(R.id.clear_search_button);
		mSongList = (ListView) view.findViewById(R.id.songs_list);
		// The adapter starts with no cursor, so the list is empty until the first load finishes;
		// flags 0 leave refreshing to the loader rather than the adapter.
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.song_row, null,
				new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID},
				new int[] {R.id.title, R.id.interpret, R.id.cover_image}, 0) {
			@Override
			public void setViewImage(ImageView v, String albumId) {
				// The ALBUM_ID column arrives as its string, so the cover path is coverPath
				// followed by that id.
				ImageLoader.getInstance().displayImage(Utils.coverPath + albumId, v, Utils.getDefaultImageLoaderOptions());
			}
		};
		mSongList.setAdapter(mAdapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// initLoader reuses a live loader with this id; after onPause has destroyed it, a new one
		// is built with the current filter.
		getActivity().getSupportLoaderManager().initLoader(LOADER, null, this);
		mSearchInput.addTextChangedListener(mTextWatcher);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which restarts the loader with an
				// empty filter.
				mSearchInput.setText("");
			}
		});
		mSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id comes from the cursor's _id column, narrowed to int to pick the song
				// in the all-songs playlist.
				startPlaying(Playlist.Types.ALL_ID, (int) id, 0);
				gotoFragment(HomeScreen.Frame.currentSong);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		mSearchInput.removeTextChangedListener(mTextWatcher);
		mClearButton.setOnClickListener(null);
		mSongList.setOnItemClickListener(null);
		// Destroying the loader here means the next onResume builds a fresh one, and the adapter
		// drops its cursor through onLoaderReset.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return AudioProvider.getInstance().getAllSongsLoader(filter);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor closes the cursor it replaces.
		mAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			filter = s.toString();
			// restartLoader, since initLoader would keep the loader built with the old filter.
			getActivity().getSupportLoaderManager().restartLoader(LOADER, null, SearchFragment.this);
		}
	};
}
