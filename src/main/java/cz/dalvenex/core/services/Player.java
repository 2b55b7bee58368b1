/*
 * Runs music playback as a started Android service. Other components send intents to
 * onStartCommand or broadcasts to mIntentReceiver, and each command moves the shared Queue
 * singleton, then rebuilds, starts or pauses one MediaPlayer. Choosing a playlist either reuses
 * the queue, when it already holds that playlist, or starts an AsyncTaskLoader whose cursor
 * arrives in onLoadComplete. There the flags startPlaying, shuffleStart, gamePlay and init decide
 * what happens once songs exist. State goes out as SONG_INFO_ACTION broadcasts on changes and
 * SONG_UPDATE_ACTION once a second while playing, and on API 14 and up the RemoteControlClient is
 * kept in step. The session is written to Preferences in onDestroy and read back in onCreate.
 */
package cz.dalvenex.core.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.database.dao.LastPlayedDao;
import cz.dalvenex.core.database.dao.MostPlayedDao;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.prefs.Preferences;
import cz.dalvenex.core.receivers.MediaButtonIntentReceiver;

import java.io.IOException;

/**
 * Registers itself on each playlist loader with the playlist id as the loader id, so
 * onLoadComplete can drop results for a playlist the queue no longer holds.
 */
public class Player extends Service implements Loader.OnLoadCompleteListener<Cursor> {
	/**
	 * Id of the notification cancelled whenever the player is released.
	 */
	private static final int NOTIFY_ID = 1;

	private AudioManager mAudioManager;
	private RemoteControlClient mRemoteControlClient;
	/**
	 * Null whenever no song is prepared: before the first load, after a permanent focus loss,
	 * after a game song completes, or when the queue has no current song.
	 */
	private MediaPlayer mPlayer = null;
	private ImageLoader mImageLoader;

	/**
	 * Shared singleton; the current song and playlist live here, not in the service.
	 */
	private Queue queue;

	private LastPlayedDao mLastDao;
	private MostPlayedDao mMostDao;
	/**
	 * The latest playlist loader; startLoadingAll detaches this service from it so a late result
	 * cannot overwrite the full list.
	 */
	private AsyncTaskLoader mLoader;

	/**
	 * Created when the service is constructed on the main thread, so the update runnable runs on
	 * the main looper.
	 */
	private Handler mUpdatehandler = new Handler();
	private Runnable mRunner;
	private NotificationManager nm;

	/**
	 * Pending actions set by commands and consumed once a playlist is in the queue. startPlaying
	 * and shuffleStart are cleared when used, gamePlay stays set until GAMEPLAY_END, and init
	 * marks the first load after onCreate.
	 */
	private boolean startPlaying = false;
	private boolean init = false;
	private boolean shuffleStart = false;
	private boolean gamePlay = false;
	/**
	 * True only between a transient focus loss that paused playback and the regain that resumes
	 * it.
	 */
	private boolean wasPlaying = false;
	/**
	 * Milliseconds to seek to in the next createPlayer; reset to 0 after one use, so only the
	 * restored session resumes mid-song.
	 */
	private int position = 0;
	private float tempo = 0f;

	/**
	 * A permanent loss releases the player outright, so playback returns only through a new
	 * command. A transient loss pauses and remembers it, and the regain resumes only that pause,
	 * never during game mode.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
					destroyPlayer();
					wasPlaying = false;
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (mPlayer != null && mPlayer.isPlaying()) {
						mPlayer.pause();
						wasPlaying = true;
						broadcastSongInfo();
					}
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					if (mPlayer != null && wasPlaying && !mPlayer.isPlaying() && !gamePlay) {
						mPlayer.start();
						broadcastSongInfo();
						wasPlaying = false;
					}
					break;
			}
		}
	};

	/**
	 * Handles the commands that arrive as broadcasts, either as system music actions or as
	 * SERVICECMD with a command extra. It has no seek, shuffle or game commands, which only
	 * onStartCommand accepts.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra(Commands.COMMAND);

			// Each branch accepts either a command extra or the matching action, so one receiver
			// serves both forms.
			if (Commands.NEXT.equals(cmd) || Commands.NEXT_ACTION.equals(action)) {
				nextSong(true);
			} else if (Commands.PREV.equals(cmd) || Commands.PREVIOUS_ACTION.equals(action)) {
				prevSong();
			} else if (Commands.PLAY.equals(cmd) || Commands.TOGGLEPAUSE_ACTION.equals(action)) {
				playPause();
			} else if (Commands.PAUSE.equals(cmd) || Commands.PAUSE_ACTION.equals(action)) {
				if (mPlayer != null && mPlayer.isPlaying()) {
					Utils.log(getClass(), "Pausing song");
					mPlayer.pause();
					broadcastSongInfo();
				}
			} else if (Commands.NEW_SONG.equals(cmd)) {
				Utils.log(getClass(), "new song command");
				startPlaying = true;
				setSong(intent.getIntExtra(Attributes.SONG_ID, 0), true);
				setPlaylist(intent.getIntExtra(Attributes.PLAYLIST_ID, Playlist.Types.ALL_ID), intent.getIntExtra(Attributes.EXTRA_ID, 0),
						intent.getStringExtra("name"));
			} else if (Commands.STOP.equals(cmd)) {
				// STOP pauses and rewinds to 0 but keeps the player prepared; nothing happens when
				// it is already paused.
				if (mPlayer != null && mPlayer.isPlaying()) {
					Utils.log(getClass(), "Pausing song");
					mPlayer.pause();
					broadcastSongInfo();
					mPlayer.seekTo(0);
				}
			}
		}
	};

	/**
	 * The queue must be fetched before init, which may fill it or start a loader.
	 */
	public void onCreate() {
		super.onCreate();

		Utils.log(getClass(), "service created");

		mImageLoader = ImageLoader.getInstance();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ComponentName rec = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(rec);
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		i.setComponent(rec);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		// RemoteControlClient exists from API 14; below that mRemoteControlClient stays null, and
		// later code checks the version before using it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Utils.log(getClass(), "Registering remote controll");
			mRemoteControlClient = new RemoteControlClient(pi);
			mAudioManager.registerRemoteControlClient(mRemoteControlClient);
			int flags = RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
			mRemoteControlClient.setTransportControlFlags(flags);
		}

		// The filter lists actions only; broadcasts carrying a command extra reach the receiver
		// through SERVICECMD.
		IntentFilter commandFilter = new IntentFilter();
		commandFilter.addAction(Commands.SERVICECMD);
		commandFilter.addAction(Commands.TOGGLEPAUSE_ACTION);
		commandFilter.addAction(Commands.PAUSE_ACTION);
		commandFilter.addAction(Commands.NEXT_ACTION);
		commandFilter.addAction(Commands.PREVIOUS_ACTION);
		registerReceiver(mIntentReceiver, commandFilter);

		mLastDao = new LastPlayedDao(this);
		mMostDao = new MostPlayedDao(this);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		queue = Queue.getInstance();
		init();
	}

	/**
	 * Restores the last session. A saved playlist id of 0, or no saved type, loads every song at
	 * once. Any other id goes through setPlaylist and the loader, with the name looked up again
	 * from the provider instead of the saved value.
	 */
	private void init() {
		// Tells onLoadComplete to prepare, not start, a player for the restored song.
		init = true;
		String last = Preferences.getInstance(getBaseContext()).getString("last_played");
		position = Preferences.getInstance(getBaseContext()).getInt("song_position");
		Utils.log(getClass(), "last position " + position);
		if(last.equals("playlist")) {
			Utils.log(getClass(), "Lastly used playlist");
			int plId = Preferences.getInstance(getBaseContext()).getInt("playlist");
			if (plId == 0) {
				startLoadingAll();
			} else {
				int songId = Preferences.getInstance(getBaseContext()).getInt("song");
				String plName = Preferences.getInstance(getBaseContext()).getString("playlist_name");
				Utils.log(getClass(), "Playlist name " + plName);
				int extraId = Preferences.getInstance(getBaseContext()).getInt("extra_id");
				plName = AudioProvider.getInstance().findPlaylistName(plId, extraId);
				// The song id is set before setPlaylist, which may start loading right away.
				setSong(songId);
				setPlaylist(plId, extraId, plName);
			}
		} else if(last.equals("song")) {
			Utils.log(getClass(), "not atm song");
		} else {
			Utils.log(getClass(), "Nothing");
			startLoadingAll();
		}
	}

	/**
	 * Fills the queue with every song at once from a cursor instead of a loader, and is the
	 * fallback when a loaded playlist is empty. Any pending loader is stopped and detached so its
	 * result cannot replace this list.
	 */
	private void startLoadingAll() {
		queue.setPlaylist(AudioProvider.getInstance().getPlaylistInfo(Playlist.Types.ALL_ID, 0, ""));

		Cursor c = AudioProvider.getInstance().getAllSongs();
		queue.setSongs(c);
		if(mLoader != null) {
			mLoader.stopLoading();
			mLoader.unregisterListener(this);
		}
	}

	private void createGamePlayer() {
		createGamePlayer(false);
	}

	/**
	 * Prepares a game song paused at 0 ms. With restart, or with no player, the queue's song is
	 * picked afresh and a player is built. Either way the completion listener is replaced, so the
	 * end of the song broadcasts FINISHED and releases the player instead of advancing. Callers
	 * start it with startPlaying.
	 */
	private void createGamePlayer(boolean restart) {
		if(restart || mPlayer == null) {
			queue.setSong();
			createPlayer(true);
		}

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				broadcastSongInfo(false, true);
				destroyPlayer();
			}
		});

		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		// Rewinds even a reused player, overriding any restored position that createPlayer sought,
		// so each game round starts at the beginning.
		mPlayer.seekTo(0);
	}

	private void createPlayer() {
		createPlayer(false);
	}

	/**
	 * Always releases the old player first, then prepares the queue's current song synchronously
	 * and seeks to the pending position; with no current song, mPlayer stays null. A file that
	 * cannot be opened shows a toast, advances the queue with the same userInput and tries again,
	 * recursing until a song opens or the queue yields no current song.
	 */
	private void createPlayer(boolean userInput) {
		destroyPlayer();
		Utils.log(getClass(), "Song to play " + (queue.getCurrentSong() != null ? queue.getCurrentSong().id : "none"));

		Song s = queue.getCurrentSong();

		if (s != null) {
			try {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(s.filePath);
				mPlayer.prepare();

				// For example, a restored position of 83000 seeks to 1:23 once; the next song
				// starts at 0 because position is cleared here.
				mPlayer.seekTo(position);
				position = 0;

				// In normal mode the end of a song advances automatically; createGamePlayer and
				// GAMEPLAY_END replace this listener.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						nextSong();
					}

				});
			} catch (IOException e) {
				Toast.makeText(this, "Song not found", Toast.LENGTH_LONG).show();
				queue.next(userInput);
				createPlayer(userInput);
			}
		}
	}

	/**
	 * Binding is refused; clients drive the service only through start intents and broadcasts.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The service stops itself only while nothing plays (STOP_SERVICE), but the system may stop it
	 * while playing: either way the session is saved and the player and receiver released.
	 */
	public void onDestroy() {
		Utils.log(getClass(), "Destroying service");
		savePreferences();
		destroyPlayer();
		unregisterReceiver(mIntentReceiver);
		super.onDestroy();
	}

	/**
	 * Always records the session as a playlist, so init takes its playlist branch. The queue must
	 * already hold a playlist, since its id, extra id and name are read.
	 */
	private void savePreferences() {
		Utils.log(getClass(), "Saving preferences");
		Preferences.getInstance(getBaseContext()).putString("last_played", "playlist");
		Preferences.getInstance(getBaseContext()).putInt("playlist", queue.getPlaylist().id);
		// Without songs there is no current song; the next start takes the first.
		Preferences.getInstance(getBaseContext()).putInt("song", queue.getCurrentSong() == null ? -1 : queue.getCurrentSong().id);
		Preferences.getInstance(getBaseContext()).putInt("extra_id", queue.getPlaylist().extraId);
		Preferences.getInstance(getBaseContext()).putString("playlist_name", queue.getPlaylist().name);
		// With no player, the saved position is 1 rather than a real offset.
		if (mPlayer != null)
			Preferences.getInstance(getBaseContext()).putInt("song_position", mPlayer.getCurrentPosition());
		else
			Preferences.getInstance(getBaseContext()).putInt("song_position", 1);
	}


	private void setSong(int songId) {
		setSong(songId, false);
	}

	/**
	 * force goes to Queue.setSongId unchanged; NEW_SONG forces it, while session restore, shuffle
	 * and game commands do not.
	 */
	private void setSong(int songId, boolean force) {
		Utils.log(getClass(), "Song id " + songId + " force " + force);
		queue.setSongId(songId, force);
	}

	/**
	 * When the queue already holds this playlist, nothing reloads, and only the first set flag
	 * among startPlaying, shuffleStart and gamePlay acts now. Otherwise the loader runs and
	 * onLoadComplete handles the flags. For ids above ARTISTS the extra id is ignored in the
	 * match; at or below ARTISTS it must also match.
	 */
	private void setPlaylist(int plId, int extraId, String name) {
		Utils.log(getClass(), "Pl id " + plId + " with extra " + extraId);
		if (queue.getPlaylist() != null && queue.getPlaylist().id == plId && (plId > Playlist.Types.ARTISTS || extraId == queue.getPlaylist().extraId)) {
			if (startPlaying) {
				startPlaying = false;
				queue.setSong();
				startPlayingNew();
			} else if (shuffleStart) {
				shuffleStart = false;
				queue.switchShuffle(true);
				startPlayingNew();
			} else if (gamePlay) {
				createGamePlayer(true);
				startPlaying();
			}
		} else {
			// The playlist info is set before loading, so onLoadComplete can match the loader id
			// against it.
			queue.setPlaylist(AudioProvider.getInstance().getPlaylistInfo(plId, extraId, name));
			Utils.log(getClass(), "Loading playlist");
			mLoader = AudioProvider.getInstance().getSpecificPlaylistLoader(plId, extraId);
			mLoader.registerListener(plId, this);
			mLoader.startLoading();
		}
	}

	/**
	 * A null intent is ignored. START_NOT_STICKY means the system does not recreate the service
	 * after killing it unless start intents are pending.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.log(getClass(), "start command accessed");
		if (intent != null) {
			String action = intent.getAction();
			String cmd = intent.getStringExtra(Commands.COMMAND);
			Utils.log(getClass(), "Command " + cmd);

			if (Commands.NEW_SONG.equals(cmd)) {
				Utils.log(getClass(), "new song command");
				startPlaying = true;
				setSong(intent.getIntExtra(Attributes.SONG_ID, 0), true);
				setPlaylist(intent.getIntExtra(Attributes.PLAYLIST_ID, Playlist.Types.ALL_ID), intent.getIntExtra(Attributes.EXTRA_ID, 0),
						intent.getStringExtra("name"));
			} else if (Commands.PLAY.equals(cmd) || Commands.TOGGLEPAUSE_ACTION.equals(action)) {
				Utils.log(getClass(), "play command");
				playPause();
			} else if (Commands.NEXT.equals(cmd) || Commands.NEXT_ACTION.equals(action)) {
				Utils.log(getClass(), "next song");
				nextSong(true);
			} else if (Commands.PREV.equals(cmd) || Commands.PREVIOUS_ACTION.equals(action)) {
				Utils.log(getClass(), "previous song");
				prevSong();
			} else if (Commands.GET_SONG_INFO.equals(cmd)) {
				Utils.log(getClass(), "get song info");
				broadcastSongInfo();
			} else if (Commands.ADD_POSITION.equals(cmd)) {
				// Steps 500 ms forward by default, or back when add is false. At 12000 ms a step
				// back seeks to 11500; at 300 ms it asks for -200, which setPosition clamps to 0.
				boolean add = intent.getBooleanExtra(Attributes.ADD_POISITION, true);
				int i = add ? 500 : -500;
				// Without a player (e.g. after a permanent focus loss) there is nothing to seek.
				if (mPlayer != null)
					setPosition(mPlayer.getCurrentPosition() + i);
			} else if (Commands.SET_POSITION.equals(cmd)) {
				Utils.log(getClass(), "set position");
				setPosition(intent.getIntExtra(Attributes.POSITION, 0));
			} else if (Commands.STOP_SERVICE.equals(cmd)) {
				Utils.log(getClass(), "Stop service");
				// Ignored while playing, so playback continues; once paused or released, the
				// service stops and onDestroy saves the session.
				if (mPlayer == null || !mPlayer.isPlaying()) {
					stopSelf();
				}
			} else if (Commands.SHUFFLE.equals(cmd)) {
				shuffleChange();
			} else if (Commands.PLAY_SHUFFLE.equals(cmd)) {
				shuffleStart = true;
				// No target song; once the playlist is ready, shuffle is switched on and playback
				// starts.
				setSong(-1);
				setPlaylist(intent.getIntExtra(Attributes.PLAYLIST_ID, Playlist.Types.ALL_ID), intent.getIntExtra(Attributes.EXTRA_ID, 0),
						intent.getStringExtra("name"));
			} else if (Commands.SWITCH_PLAYLIST.equals(cmd)) {
				// Rebuilds the player for the queue's current song without starting it.
				createPlayer();
				broadcastSongInfo();
			} else if (Commands.PLAY_GAME_MUSIC.equals(cmd)) {
				Utils.log(getClass(), "PLAY GAME MUSIC ACCESSED");
				int songId = intent.getIntExtra(Attributes.SONG_ID, -1);
				int playlistId = intent.getIntExtra(Attributes.PLAYLIST_ID, Playlist.Types.ALL_ID);
				int extraId = intent.getIntExtra(Attributes.EXTRA_ID, 0);
				String name = intent.getStringExtra("name");
				Utils.log(getClass(), "song " + songId);
				// -1 means no specific song: the current player, or a new one for the queue's
				// song, is rewound and started. This path leaves gamePlay unchanged.
				if(songId == -1) {
					createGamePlayer();
					startPlaying();
				} else {
					Utils.log(getClass(), "loading song and playlist " + songId + " " + playlistId);
					// Set before setPlaylist, so either the reuse branch or the load builds a game
					// player.
					gamePlay = true;
					setSong(songId);
					setPlaylist(playlistId, extraId, name);
				}
			} else if (Commands.PAUSE.equals(cmd) || Commands.PAUSE_ACTION.equals(action)) {
				if (mPlayer != null && mPlayer.isPlaying()) {
					Utils.log(getClass(), "Pausing song");
					mPlayer.pause();
					broadcastSongInfo();
				}
			} else if (Commands.GAMEPLAY_END.equals(cmd)) {
				// Leaving game mode restores auto-advance on the current player; it neither starts
				// nor stops playback.
				gamePlay = false;
				if(mPlayer != null) {
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							nextSong();
						}
					});
				}
			} else if (Commands.GAME_RESTART.equals(cmd)) {
				// Rebuilds the game player paused at 0 without starting it.
				gamePlay = true;
				createGamePlayer(true);
			}
		}

		return START_NOT_STICKY;
	}

	private void shuffleChange() {
		queue.switchShuffle();
	}

	/**
	 * Negative targets clamp to 0; with no player there is nothing to seek.
	 */
	private void setPosition(int position) {
		if (mPlayer != null)
			mPlayer.seekTo(position < 0 ? 0 : position);
	}

	/**
	 * Both steps do nothing when the queue has no current song, since createPlayer then leaves
	 * mPlayer null.
	 */
	public void startPlayingNew() {
		createPlayer();
		startPlaying();
	}

	/**
	 * Releasing the player also gives up audio focus, unregisters the remote control client and
	 * cancels the notification. Afterwards mPlayer is null, which other methods read as nothing
	 * loaded. Does nothing when no player exists.
	 */
	private void destroyPlayer() {
		if (mPlayer != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
			}


			mAudioManager.abandonAudioFocus(afChangeListener);
			nm.cancel(NOTIFY_ID);
			Utils.log(getClass(), "destroy");
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Requests focus and re-registers the media button receiver on every start, counts the play,
	 * starts playback, then begins the once-a-second position broadcasts.
	 */
	private void startPlaying() {
		if (mPlayer != null) {
			mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
					MediaButtonIntentReceiver.class.getName()));

			Song s = queue.getCurrentSong();

			// Every start counts as a recent play, but only a start at 0 ms counts as most played,
			// so resuming a paused song is not counted twice.
			mLastDao.updatePlayed(s.id);

			if (mPlayer.getCurrentPosition() == 0)
				mMostDao.updatePlayed(s.id);

			mPlayer.start();
			// playing=true marks the broadcast as playing regardless of what isPlaying reports.
			broadcastSongInfo(true, false);

			Utils.log(getClass(), "Starting player");

			// Reposts itself each second only while playing, so a pause or release ends the loop
			// and the next startPlaying begins a new one.
			mRunner = new Runnable() {

				@Override
				public void run() {
					if (mPlayer != null && mPlayer.isPlaying()) {
						Intent broadcast = new Intent();
						broadcast.setAction(Attributes.SONG_UPDATE_ACTION);

						broadcast.putExtra(Attributes.CURRENT_POSITION, mPlayer.getCurrentPosition());
						broadcast.putExtra(Attributes.TEMPO, tempo);
						sendBroadcast(broadcast);

						mUpdatehandler.postDelayed(mRunner, 1000);
					}
				}

			};

			mUpdatehandler.postDelayed(mRunner, 1000);
		}
	}

	private void broadcastSongInfo() {
		broadcastSongInfo(false, false);
	}

	/**
	 * With no current song, nothing is sent. Position and playing state are included only when a
	 * player exists, and finished is true only from the game completion listener.
	 */
	private void broadcastSongInfo(boolean playing, boolean finished) {
		Intent broadcast = new Intent();
		broadcast.setAction(Attributes.SONG_INFO_ACTION);

		Song s = queue.getCurrentSong();
		if (s == null) {
			Utils.log(getClass(), "s je null");
		} else {
			Utils.log(getClass(), "Broadcasting song id " + s.id + " of song " + s.name + " in playlist " + queue.getPlaylist().id);
			broadcast.putExtra(Attributes.SONG_ID, s.id);
			broadcast.putExtra(Attributes.EXTRA_ID, queue.getPlaylist().extraId);
			broadcast.putExtra(Attributes.PLAYLIST_ID, queue.getPlaylist().id);
			broadcast.putExtra(Attributes.SONG_TITLE, s.name);
			broadcast.putExtra(Attributes.SONG_DURATION, s.duration);
			broadcast.putExtra(Attributes.ALBUM_ID, s.coverId);
			broadcast.putExtra(Attributes.FINISHED, finished);

			if (mPlayer != null) {
				Utils.log(getClass(), "in broadcast position " + mPlayer.getCurrentPosition());
				broadcast.putExtra(Attributes.CURRENT_POSITION, mPlayer.getCurrentPosition());
				if (mPlayer.isPlaying() || playing)
					broadcast.putExtra(Attributes.PLAYING, true);
				else
					broadcast.putExtra(Attributes.PLAYING, false);

				// The remote control state follows the player itself, not the playing flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if(mRemoteControlClient != null) {
						mRemoteControlClient.setPlaybackState(mPlayer.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING
								: RemoteControlClient.PLAYSTATE_PAUSED);
					}
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if(mRemoteControlClient != null) {
					// editMetadata(true) starts from empty metadata, so fields of the previous
					// song do not carry over.
					RemoteControlClient.MetadataEditor ed = mRemoteControlClient.editMetadata(true);
					ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, s.name);
					ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, s.album);
					ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, s.artist);
					ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, s.duration);

					// The album art is loaded synchronously on the calling thread. The remote control
					// recycles the artwork it replaces, so it gets its own copy of what the screens show.
					Bitmap b = mImageLoader.loadImageSync("content://media/external/audio/albumart/" + s.coverId);
					if (b != null) {
						ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, b.copy(b.getConfig(), false));
					}
					ed.apply();
				}
			}

			sendBroadcast(broadcast);
			Utils.log(getClass(), "Broadcasting song info");
		}
	}

	public void nextSong() {
		nextSong(false);
	}

	/**
	 * userInput goes to Queue.next: the end of a song passes false, while buttons and NEXT
	 * commands pass true.
	 */
	public void nextSong(boolean userInput) {
		queue.next(userInput);
		if (queue.getCurrentSong() == null) {
			// The list ran out (repeat off): playback stops on its first song.
			queue.next(true);
			createPlayer();
			broadcastSongInfo();
		} else {
			startPlayingNew();
		}
	}

	/**
	 * Always starts the song the queue moves to, even if playback was paused.
	 */
	public void prevSong() {
		queue.prev();
		startPlayingNew();
	}

	/**
	 * Playing pauses; a paused player resumes from its position; with no player, one is built for
	 * the current song and started at the pending position.
	 */
	public void playPause() {
		Utils.log(getClass(), "Play/Pause");
		if (mPlayer != null && mPlayer.isPlaying()) {
			Utils.log(getClass(), "Pausing song");
			mPlayer.pause();
			broadcastSongInfo();
		} else if(mPlayer != null) {
			startPlaying();
		} else {
			startPlayingNew();
		}
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
		Utils.log(getClass(), "Pl " + queue.getPlaylist().id + " loaded");
		if (loader.getId() == queue.getPlaylist().id) {
			if (data.getCount() == 0) {
				startLoadingAll();
			} else {
				Utils.log(getClass(), "Playlist loaded");
				// Without a target song id, the current song's id becomes the target before
				// setSongs replaces the list.
				if(queue.songId < 1) {
					Song s = queue.getCurrentSong();
					if(s != null) {
						queue.setSongId(s.id);
					}
				}
				queue.setSongs(data);

				// On the first load after onCreate, the player is only prepared, not started, so
				// the saved position is restored without playing; a pending start below replaces it.
				if(init) {
					createPlayer();
					init = false;
				}

				// These checks run in order and more than one may fire; each startPlayingNew
				// replaces the player built before it.
				if (startPlaying) {
					startPlaying = false;
					queue.setSong();
					startPlayingNew();
				}

				if (shuffleStart) {
					shuffleStart = false;
					queue.switchShuffle(true);
					startPlayingNew();
				}

				// gamePlay is not cleared here, so every later load until GAMEPLAY_END also
				// restarts a game player.
				if(gamePlay) {
					Utils.log(getClass(), "Gameplay starting");
					createGamePlayer(true);
					startPlaying();
				}

				broadcastSongInfo();
			}
		}
	}

	/**
	 * Values of the command extra, plus four system music actions that the receiver and
	 * onStartCommand match on the intent action instead.
	 */
	public static final class Commands {
		public static final String COMMAND = "command";
		public static final String SERVICECMD = "com.android.music.musicservicecommand";
		public static final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
		public static final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";
		public static final String NEXT_ACTION = "com.android.music.musicservicecommand.next";
		public static final String PREVIOUS_ACTION = "com.android.music.musicservicecommand.previous";
		public static final String GET_SONG_INFO = "song_info";
		public static final String SET_POSITION = "position";
		public static final String ADD_POSITION = "new_position";
		public static final String NEW_SONG = "play";
		public static final String NEXT = "next";
		public static final String PREV = "previous";
		public static final String PLAY = "togglepause";
		public static final String PAUSE = "pause";
		public static final String STOP = "stop";
		public static final String STOP_SERVICE = "stop_service";
		public static final String SHUFFLE = "shuffle";
		public static final String PLAY_SHUFFLE = "play_shuffle";
		public static final String SWITCH_PLAYLIST = "switch_playlist";
		public static final String PLAY_GAME_MUSIC = "play_game";
		public static final String GAMEPLAY_END = "game_end";
		public static final String GAME_RESTART = "game_restart";
	}

	/**
	 * Extra keys for incoming commands and outgoing broadcasts, plus the two broadcast actions
	 * SONG_INFO_ACTION and SONG_UPDATE_ACTION.
	 */
	public static final class Attributes {
		public static final String SONG_UPDATE_ACTION = "song_update";
		public static final String SONG_INFO_ACTION = "song_info";
		public static final String SONG_ID = "song_id";
		public static final String EXTRA_ID = "extra_id";
		public static final String PLAYLIST_ID = "playlist_id";
		public static final String SONG_TITLE = "song_title";
		public static final String SONG_DURATION = "song_duration";
		public static final String CURRENT_POSITION = "current_position";
		public static final String PLAYING = "is_playing";
		public static final String ALBUM_ID = "album_id";
		public static final String ADD_POISITION = "add_position";
		public static final String POSITION = "position";
		public static final String FINISHED = "finished";
		public static final String TEMPO = "tempo";
	}
}
