/*
 * Shows the song the Player service is playing and sends that service playback commands. onCreate
 * prepares a filter for "song_info" and "song_update" broadcasts. onResume registers the receiver,
 * wires the button listeners, then asks the service for "song_info"; onPause unregisters the
 * receiver. A "song_info" broadcast goes through songReceived, which rebuilds title, artist, times
 * and album art only when the Queue's current song id differs from songId; "song_update" only
 * moves the clock and seek bar. Shuffle and repeat state are read from static PlaylistOptions
 * fields, which other code can also change.
 */
package cz.dalvenex.core.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.CurrentSongActivity;
import cz.dalvenex.core.activities.GameActivity;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.music.playlist.PlaylistOptions;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.services.Player;

public class CurrentSongFragment extends AbstractFragment {

	/**
	 * -1 means no song has been shown yet, so the first song_info for a song with any other id
	 * triggers a full setupGui.
	 */
	private int songId = -1;
	private SongInfoReceiver mSongInfoReceiver;
	private IntentFilter intentInfoFilter = new IntentFilter();
	private ImageButton mNextSongButton;
	private ImageButton mPrevSongButton;
	private ImageButton mPlay;
	private ImageButton leftMenuButton;
	private ImageButton rightMenuButton;
	private ImageButton mShuffleButton;
	private ImageButton mRepeatButton;
	private TextView mSongTitle;
	private TextView mArtistTitle;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private ImageView mAlbumImage;
	private SeekBar mProgressBar;
	private ImageButton mShowPlaylistButton;
	private Song mCurrentSong;
	/**
	 * Kept across onCreateView calls, so the layout is inflated and findViews runs once; a
	 * recreated fragment view returns this same instance.
	 */
	private View view =  null;
	private ImageLoader imageLoader;
	
	public static final CurrentSongFragment newInstance(){
		CurrentSongFragment fr = new CurrentSongFragment();
		return fr;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These two actions are the ones SongInfoReceiver.onReceive distinguishes.
		intentInfoFilter.addAction("song_info");
		intentInfoFilter.addAction("song_update");
		imageLoader = ImageLoader.getInstance();
		mSongInfoReceiver = new SongInfoReceiver();
	}
	
	@Override
	public android.view.View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		if(view == null){
			view = inflater.inflate(R.layout.fragment_current_song, container, false);
			findViews();
			// The icon reflects the shared PlaylistOptions.shuffle value at inflation time, not a
			// value saved by this fragment.
			mShuffleButton.setImageResource(PlaylistOptions.shuffle == PlaylistOptions.Shuffle.ON ?R.drawable.shuffle_all : R.drawable.shuffle);
			// Three-way mapping: ALL gives repeat_all, OFF gives repeat, and any other value gives
			// repeat_one.
			mRepeatButton.setImageResource(PlaylistOptions.repeat == PlaylistOptions.Repeat.ALL ?R.drawable.repeat_all : PlaylistOptions.repeat == PlaylistOptions.Repeat.OFF ? R.drawable.repeat : R.drawable.repeat_one);
		}
		return view;
	}
	
	
	@Override
	public void onResume() {
		// Registering before the final sendCommand("song_info") means the service's reply can be
		// caught; updates arrive only between onResume and onPause.
		getActivity().registerReceiver(mSongInfoReceiver, intentInfoFilter);
		rightMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSecondaryMenu();			
			}
		});
		leftMenuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMenu();
				
			}
		});
		mPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCommand("togglepause");
			}
		});
		mPlay.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Intent gameIntent = new Intent(getActivity(), GameActivity.class);
				startActivity(gameIntent);
				// Returning false leaves the long press unconsumed, so releasing the button can
				// also fire the click listener and send togglepause.
				return false;
			}
		});
		mNextSongButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCommand("next");
			}
		});
		mPrevSongButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendCommand("previous");
			}
		});
		mShuffleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon is picked from the inverse of the current shuffle value, i.e. the state
				// the toggle leads to, and is set before the shuffle command goes to the service.
				mShuffleButton.setImageResource(PlaylistOptions.shuffle != PlaylistOptions.Shuffle.ON ?R.drawable.shuffle_all : R.drawable.shuffle);			
				sendCommand("shuffle");
			}
		});
		mRepeatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Repeat cycles OFF to ALL to ONE and back to OFF by writing the static field
				// directly; no command is sent to the service.
				if(PlaylistOptions.repeat == PlaylistOptions.Repeat.OFF){
					PlaylistOptions.repeat = PlaylistOptions.Repeat.ALL;
				}else if(PlaylistOptions.repeat == PlaylistOptions.Repeat.ALL){
					PlaylistOptions.repeat = PlaylistOptions.Repeat.ONE;
				}else{
					PlaylistOptions.repeat = PlaylistOptions.Repeat.OFF;
				}
				mRepeatButton.setImageResource(PlaylistOptions.repeat == PlaylistOptions.Repeat.ALL ?R.drawable.repeat_all : PlaylistOptions.repeat == PlaylistOptions.Repeat.OFF ? R.drawable.repeat : R.drawable.repeat_one);
			}
		});
		mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// True only between the start and end of a user drag, so setProgress calls from the
			// receiver do not cause seeks.
			boolean moving = false;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean user) {
				if(moving && mCurrentSong != null){
					Intent i = new Intent(getActivity(),Player.class);
					i.setAction("com.android.music.musicservicecommand");
					i.putExtra("command", "position");
					// Progress is a percentage scaled by duration/100 in integer math: progress 50
					// with a 200000 ms duration gives 50*2000 = 100000 ms.
					int pos = seekBar.getProgress()*(mCurrentSong.duration/100);
					i.putExtra("position", pos);
					mCurrentTime.setText(Utils.formatTimeFromMillis(pos));
					getActivity().startService(i);
				}
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				moving = true;
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				moving = false;
				
			}
		});
		mShowPlaylistButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((CurrentSongActivity)getActivity()).showPlaylist();
			}
		});
		// Asks the service to broadcast song_info so the screen is filled on every resume.
		sendCommand("song_info");
		super.onResume();
	}
	
	/**
	 * Finds all the necessary views for this fragment
	 */
	private void findViews(){
		mSongTitle = (TextView)view.findViewById(R.id.song_title);
		mArtistTitle = (TextView)view.findViewById(R.id.artist_title);
		mCurrentTime = (TextView)view.findViewById(R.id.cur_time);
		mTotalTime  = (TextView)view.findViewById(R.id.total_time);
		rightMenuButton  = (ImageButton)view.findViewById(R.id.rightMenuButton);
		leftMenuButton  = (ImageButton)view.findViewById(R.id.leftMenuButton);
		mPlay = (ImageButton)view.findViewById(R.id.play_pause);
		mNextSongButton = (ImageButton)view.findViewById(R.id.next);
		mPrevSongButton = (ImageButton)view.findViewById(R.id.prev);
		mShuffleButton = (ImageButton)view.findViewById(R.id.shuffleButton);
		mRepeatButton = (ImageButton)view.findViewById(R.id.repeatButton);
		mAlbumImage = (ImageView)view.findViewById(R.id.image);
		mProgressBar = (SeekBar)view.findViewById(R.id.song_progress);
		mShowPlaylistButton = (ImageButton)view.findViewById(R.id.showPlaylistButton);
	}
	
	/**
	 * Setups the gui with info about the song
	 */
	protected void setupGui(){
		// Cancels any pending album art load so a slower load of the previous cover cannot land on
		// the view after the new one.
		imageLoader.cancelDisplayTask(mAlbumImage);
		// Clock starts at zero; songReceived overwrites it with the real position right after this
		// call.
		mCurrentTime.setText(Utils.formatTimeFromMillis(0));
		mTotalTime.setText(Utils.formatTimeFromMillis(mCurrentSong.duration));
		mSongTitle.setText(mCurrentSong.name);
		mArtistTitle.setText(mCurrentSong.artist);
		// The cover is loaded from the media store album art URI built from the song's coverId.
		imageLoader.displayImage("content://media/external/audio/albumart/"+mCurrentSong.coverId, mAlbumImage,Utils.currentOptions);
	}
	/**
	 * Callback from the music service when data about current song had arrived
	 * @param intent the intent published from the music service
	 */
	private void songReceived(Intent intent){
		// The song id comes from the Queue singleton; the intent only supplies is_playing and
		// current_position.
		int sId = Queue.getInstance().getCurrentSong().id;
		// The button's selected state mirrors is_playing, which defaults to false when the extra
		// is missing.
		if(intent.getBooleanExtra("is_playing", false)){
			mPlay.setSelected(true);
		}else{
			mPlay.setSelected(false);
		}
		// Same song as last time: only the play state above changes, and the position is left to
		// song_update broadcasts.
		if(sId != songId){
			mCurrentSong = Queue.getInstance().getCurrentSong();
			// The host activity's intent carries the current song id under song_id.
			getActivity().getIntent().putExtra("song_id",mCurrentSong.id);	
			recycleRightMenu();
			setupGui();
			// A missing current_position extra defaults to 1 ms.
			int pos = intent.getIntExtra("current_position", 1);
			Utils.log(getClass(),"position "+pos);
			mCurrentTime.setText(Utils.formatTimeFromMillis(pos));
			mProgressBar.setProgress(Utils.progressPercent(pos, mCurrentSong.duration));
			songId = sId;
		}
	}
	
	/**
	 * Receiver for the callbacks from music service about the current playing song
	 *
	 */
	private class SongInfoReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("song_info")){
				songReceived(intent);
			}else if(intent.getAction().equals("song_update")){
				int pos = intent.getIntExtra("current_position", 1);
				mCurrentTime.setText(Utils.formatTimeFromMillis(pos));
				// song_update can arrive before any song_info, when mCurrentSong is still null;
				// only the clock is updated then.
				if(mCurrentSong != null){
					mProgressBar.setProgress(Utils.progressPercent(pos, mCurrentSong.duration));
				}
			}
		}
		
	};
	@Override
	public void onPause() {
		// Must pair with registerReceiver in onResume. Seek bar and menu button listeners stay set
		// here; onResume replaces them.
		getActivity().unregisterReceiver(mSongInfoReceiver);
		mPlay.setOnClickListener(null);
		mNextSongButton.setOnClickListener(null);
		mPrevSongButton.setOnClickListener(null);
		mShuffleButton.setOnClickListener(null);
		mRepeatButton.setOnClickListener(null);
		mShowPlaylistButton.setOnClickListener(null);
		super.onPause();
	}

	@Override
	public void onStop() {
		
		super.onStop();
	}
	/**
	 * Every command reaches the Player service as a started-service intent with the music service
	 * command action and a "command" extra.
	 */
	private void sendCommand(String command){
		Intent i = new Intent(getActivity(),Player.class);
		i.setAction("com.android.music.musicservicecommand");
		i.putExtra("command", command);
		getActivity().startService(i);
	}
}
