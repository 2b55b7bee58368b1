/*
 * Builds a checklist of playlists from AudioProvider, with the favourite playlist first and then
 * the user playlists, for a single song. reload reads the host activity's intent to choose the
 * song and the row style, then installs a new adapter and the create-playlist listener. onResume
 * calls reload and adds the row click handler, and onPause removes the adapter and that listener
 * again. Each row's mark is recomputed from isSongInPlaylist whenever the row is bound, and a
 * playlist created from the dialog gets the song straight away.
 */
package cz.dalvenex.core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dalvenex.core.R;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.music.Song;

import java.util.ArrayList;

/**
 * Lists the favourite playlist and the user playlists with a checkmark for the song (see reload);
 * tapping a row adds the song to that playlist or removes it.
 */
public class SongAddToMenuFragment extends Fragment{

	private ListView mList;
	private PlaylistListAdapter mAdapter;
	private Button mCreatePlaylist;
	
	/**
	 * Holds the song whose membership is shown and changed, or -1 when the right menu has no
	 * current song; the adapter keeps its own copy taken in reload.
	 */
	private int songId;
	/**
	 * Selects the row layout and how the mark is drawn, and it is read again on each reload.
	 */
	private boolean rightMenu;
	
	/**
	 * Holds the intent extra key that marks the right-menu host.
	 */
	public static class Parents{
		public static final String RIGHT_MENU = "right_menu";
	}
	
	public SongAddToMenuFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_song_add_to_menu, container, false);
		
		mList = (ListView)view.findViewById(R.id.list_playlist);
		mCreatePlaylist = (Button)view.findViewById(R.id.create_playlist_button);

		return view;
	}

	/**
	 * In the right menu the song is the current song in Queue; on the add-to screen it is the
	 * "song_id" that HomeScreen puts on its intent. Listeners and adapter are rebuilt here because
	 * onPause clears them.
	 */
	public void reload() {	
		// A missing extra counts as the right menu, so only an explicit false switches to the
		// add-to rows.
		rightMenu = getActivity().getIntent().getBooleanExtra(Parents.RIGHT_MENU, true);
		// Without songs the queue has no current song.
		Song current = Queue.getInstance().getCurrentSong();
		songId = !rightMenu ? getActivity().getIntent().getIntExtra("song_id", 0) : current == null ? -1 : current.id;

		mCreatePlaylist.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				createPlaylist();
			}
		});

		ArrayList<Playlist> list = new ArrayList<Playlist>();
		// The favourite playlist always comes first, and createPlaylist rebuilds the list in the
		// same order.
		list.add(AudioProvider.getInstance().getFavouritePlaylist());
		list.addAll(AudioProvider.getInstance().getPlaylists());

		// A new adapter is made each time because onPause sets the field to null.
		mAdapter = new PlaylistListAdapter(getActivity(), list, songId);
		mList.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
				
				// The holder's checked flag was set from AudioProvider when this row was last
				// bound, so it tells which way to toggle.
				ViewHolder holder = (ViewHolder) view.getTag();

				if(holder.checked){
					// id is the playlist id returned by getItemId, narrowed back to int.
					AudioProvider.getInstance().removeSongFromPlaylist(songId, (int)id);
				}else{
					AudioProvider.getInstance().addSongToPlaylist(songId, (int)id);
				}
				holder.checked = !holder.checked;	
				// Rebinding queries isSongInPlaylist again, so the drawn mark follows the provider
				// and not only the flipped flag.
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The listener and adapter removed here are restored by reload on the next onResume.
		if(mCreatePlaylist != null) mCreatePlaylist.setOnClickListener(null);
		if(mAdapter != null) mAdapter = null;
		if(mList != null) mList.setAdapter(null);
	}
	
	/**
	 * Keeps its own list instead of ArrayAdapter's storage: getItem, getCount and getItemId all
	 * read list, and getItemId yields the playlist id that the click handler uses.
	 */
	private class PlaylistListAdapter extends ArrayAdapter<Playlist>{

		private ArrayList<Playlist> list;		
		private final LayoutInflater mInflater;
		private int songId;
	

		public PlaylistListAdapter(Context context,
				ArrayList<Playlist> playlists, int songId) {
			// Resource 0 is passed because getView inflates its own row layouts.
			super(context, 0);
			
			this.songId = songId;
			list = playlists;
			mInflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Playlist getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				
				// The layout is chosen only when a row is first created, and recycled rows keep
				// the one they have.
				if(rightMenu){
					
					convertView = mInflater.inflate(R.layout.song_row_present_right, parent, false);
					
				}else{
					
					convertView = mInflater.inflate(R.layout.song_row_present_list, parent, false);
					
				}
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.playlist_title);
				// Only the add-to layout has a separate check image, while right-menu rows draw
				// the mark as a drawable on the title.
				if(!rightMenu) holder.chckbox = (ImageView) convertView.findViewById(R.id.song_present);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Playlist pl = getItem(position);		
			holder.title.setText(pl.name);
			// Stored so the click handler can read the state without another query.
			holder.checked = AudioProvider.getInstance().isSongInPlaylist(songId, pl.id);
			
			if(rightMenu){
				//right menu
				holder.title.setCompoundDrawablesWithIntrinsicBounds(holder.checked ? R.drawable.checked : R.drawable.unchecked, 0, 0, 0);
			}else{
				//action list present
				holder.chckbox.setBackgroundResource(holder.checked ? R.drawable.checked : R.drawable.unchecked);
			}

			return convertView;
		}

		/**
		 * Changes in place the list object that was passed in from reload, then redraws.
		 */
		public void swapContent(ArrayList<Playlist> newList){
			list.clear();
			list.addAll(newList);
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder{
		public boolean checked;
		public TextView title;
		public ImageView chckbox;
	}
	
	private void createPlaylist(){

		final EditText playlistTitle = new EditText(getActivity());

		// The positive button gets a null listener here and its real one in onShow, so pressing
		// Save does not close the dialog by itself; only a successful save calls dismiss, and bad
		// input leaves the dialog open with a toast.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.create_playlist)
		.setView(playlistTitle)
		.setPositiveButton(R.string.save, null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				// getButton returns the button only after the dialog is shown, which is why the
				// listener is attached in onShow.
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Whitespace is trimmed, so a title made only of spaces counts as empty
						// and is rejected.
						String title = playlistTitle.getText().toString().trim();	

						if(!title.equals("")){
							Playlist p = AudioProvider.getInstance().createPlaylist(title);
							// A null from createPlaylist is handled the same way as an empty
							// title.
							if(p != null) {
								//success
								AudioProvider.getInstance().addSongToPlaylist(songId, p.id);
								
								// The song was added to the new playlist first, so its row binds
								// as checked in the rebuilt list.
								ArrayList<Playlist> list = new ArrayList<Playlist>();
								list.add(AudioProvider.getInstance().getFavouritePlaylist());
								list.addAll(AudioProvider.getInstance().getPlaylists());								
								mAdapter.swapContent(list);
								dialog.dismiss();
								
							}else {
								//invalid input or cant create
								Toast.makeText(getActivity(), R.string.invalid_input, Toast.LENGTH_LONG).show();
							}
						}else {
							//invalid input or cant create
							Toast.makeText(getActivity(), R.string.invalid_input, Toast.LENGTH_LONG).show();
						}



					}
				});
			}
		});

		dialog.show();
	}
}
