/*
 * Shows the song named by the "song_id" argument with its title, artist and album art, and puts a
 * SongAddToMenuFragment into the activity's bottom panel. The view is inflated once and kept in a
 * field, so every later onCreateView returns that same instance. The Done button's listener exists
 * only between onResume and onPause.
 */
package cz.dalvenex.core.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.other.Utils;

public class SongAddToFragment extends AbstractFragment{

	private Button mDoneButton;
	private ImageView mAlbumCover;
	private TextView mSongLabel,mInterpret;
	private ImageLoader imageLoader;
	
	private View view = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// replace removes any fragment already in the bottom_panel_fragment container of the host
		// activity and adds the menu in its place.
		Fragment fragment = new SongAddToMenuFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.bottom_panel_fragment, fragment);
		ft.commit();
		
	}
	
	/**
	 * The arguments are stored as given and read again on each onResume, so callers must supply
	 * "song_id"; without it song 0 is looked up.
	 */
	public static SongAddToFragment newInstance(Bundle args){
		
		SongAddToFragment fragment = new SongAddToFragment();
				
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation and view lookups happen only on the first call, and later calls return the
		// kept view with the same widgets.
		if(view == null){
			view = inflater.inflate(R.layout.fragment_song_add_to, container, false);
			
			mSongLabel = (TextView)view.findViewById(R.id.song_title);
			mDoneButton = (Button)view.findViewById(R.id.done_button);		
			mInterpret = (TextView)view.findViewById(R.id.interpret);
			mAlbumCover = (ImageView)view.findViewById(R.id.cover_image);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The arguments are read on every resume, so the labels, the cover and the Done target are
		// refreshed each time the fragment comes back.
		final int songId = getArguments().getInt("song_id", 0);
		Song song = AudioProvider.getInstance().getSong(songId);
		mSongLabel.setText(song.name);
		mInterpret.setText(song.artist);	
		
		// A missing "playlist_id" falls back to all songs; it is passed with "name" to goToPlaylist when
		// Done is pressed.
		final int plId = getArguments().getInt("playlist_id", Playlist.Types.ALL_ID);
		final String name = getArguments().getString("name");
		
		
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPlaylist(plId, name);				
			}
		});
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage("content://media/external/audio/albumart/" + song.coverId, mAlbumCover, Utils.getDefaultImageLoaderOptions());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// This pairs with onResume, which installs a fresh listener capturing the current playlist
		// id and name.
		mDoneButton.setOnClickListener(null);
	}
	
	/**
	 * The same view object is returned by the next onCreateView, so it must leave its current
	 * parent first, because a view that still has a parent cannot be added to another one.
	 */
	@Override
	public void onDestroyView() {
		((ViewGroup)view.getParent()).removeView(view);
		super.onDestroyView();
	}
	
}
