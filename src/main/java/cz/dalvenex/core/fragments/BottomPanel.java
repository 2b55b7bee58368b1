/*
 * Shows the now-playing strip of title, artist, album cover, seek bar and play/pause button, all
 * driven by broadcasts from the Player service. While resumed it registers two receivers and asks
 * the service to broadcast song_info at once. The song_info receiver refreshes every field and
 * remembers the song's ids and playlist name, while song_update only moves the seek bar. Taps on
 * title or artist open the current-song screen with the remembered ids, the button toggles pause,
 * a long press opens GameActivity, and dragging the bar sends position commands. onPause undoes
 * the registrations and listeners.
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
import cz.dalvenex.core.activities.GameActivity;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.music.Playlist;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.services.Player;

public class BottomPanel extends AbstractFragment {

    private BottomPanelReceiver receiver;
    private BottomPanelUpdateReceiver updateReceiver;
    private IntentFilter infoFilter = new IntentFilter();
    private IntentFilter updateFilter = new IntentFilter();
    private ImageLoader imageLoader;

    private View view;
    /**
     * These views are static, so every BottomPanel instance shares them, and they point at the
     * views of the latest instance to inflate its layout.
     */
    private static TextView songTitle;
    private static TextView songInterpret;
    private static SeekBar trackerBar;
    private static ImageButton play;
    private static ImageView album;

    private String plName;

    /**
     * Holds the track length from the last song_info. The default of 100 makes seeking map
     * progress one to one until real info arrives.
     */
    private int mDuration = 100;
    private int songId = 0;
    private int extraId = 0;
    private int playlistId = Playlist.Types.ALL_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoFilter.addAction("song_info");
        updateFilter.addAction("song_update");
        imageLoader = ImageLoader.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {


        // The inflated view is kept across view recreation, so the view lookups run once per
        // fragment instance and later calls return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.bottom_play_panel, container, false);
            songTitle = (TextView) view.findViewById(R.id.song_title);
            songInterpret = (TextView) view.findViewById(R.id.interpret);
            trackerBar = (SeekBar) view.findViewById(R.id.song_tracker_bar);
            album = (ImageView) view.findViewById(R.id.cover_bottom_image);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // New receivers are created on each resume to pair with the unregister calls in onPause.
        // Registering them before the song_info request below lets the service's reply be
        // received.
        receiver = new BottomPanelReceiver();
        updateReceiver = new BottomPanelUpdateReceiver();
        getActivity().registerReceiver(receiver, infoFilter);
        getActivity().registerReceiver(updateReceiver, updateFilter);

        Intent intent = new Intent(getActivity().getBaseContext(), Player.class);
        intent.setAction("com.android.music.musicservicecommand");
        intent.putExtra("command", "song_info");
        getActivity().startService(intent);

        // Listeners are attached on every resume because onPause removes them.
        play = (ImageButton)view.findViewById(R.id.play_pause);
        play.setOnClickListener(click);
        play.setOnLongClickListener(longClick);

        songTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("song_id", songId);
                b.putInt("playlist_id", playlistId);
                b.putInt("extra_id", extraId);
                b.putString("name", plName);
                gotoFragment(HomeScreen.Frame.currentSong, b);
            }
        });

        songInterpret.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putInt("song_id", songId);
                b.putInt("playlist_id", playlistId);
                b.putInt("extra_id", extraId);
                b.putString("name", plName);
                gotoFragment(HomeScreen.Frame.currentSong, b);
            }
        });

        trackerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            private boolean moving = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags send a seek; progress set by updatePosition arrives while moving
                // is false. The position is progress times mDuration / 100 in integer math, so
                // with mDuration 200000 a progress of 40 seeks to 40 * 2000 = 80000.
                if(moving){
                    Intent intent = new Intent(getActivity().getBaseContext(), Player.class);
                    intent.setAction("com.android.music.musicservicecommand");
                    intent.putExtra("command", "position");
                    intent.putExtra("position", seekBar.getProgress() * (mDuration / 100));
                    getActivity().startService(intent);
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
    }



    @Override
    public void onPause() {
        // This mirrors the registrations made in onResume, and the receivers are not registered
        // again until the next resume.
        songTitle.setOnClickListener(null);
        songInterpret.setOnClickListener(null);
        play.setOnClickListener(null);
        play.setOnLongClickListener(null);
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(updateReceiver);
        super.onPause();
    }


    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view){
                Intent intent = new Intent(getActivity().getBaseContext(), Player.class);
                intent.setAction("com.android.music.musicservicecommand");
                intent.putExtra("command", "togglepause");
                getActivity().startService(intent);
        }
    };


    private View.OnLongClickListener longClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            Intent i = new Intent(getActivity(), GameActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };


    private void updatePosition(int pos){
        // Converts the position into a seek bar value through Utils.progressPercent against the
        // current mDuration.
        trackerBar.setProgress(Utils.progressPercent(pos, mDuration));
    }

    private boolean playing = false;

    private void changePlaying(boolean playing){
        if (playing) {
            play.setImageResource(R.drawable.bottom_pause);
        } else {
            play.setImageResource(R.drawable.bottom_play);
        }
    }







    private class BottomPanelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each field is refreshed from the broadcast, and missing extras fall back to a
            // duration of 100, position 1, not playing, and ids of 0. The artist and cover come
            // from the Queue's current song rather than from the intent.
            mDuration =  intent.getIntExtra("song_duration", 100);
            songTitle.setText(intent.getStringExtra("song_title"));
            songTitle.setSelected(true);
            songTitle.requestFocus();
            songInterpret.setText(Queue.getInstance().getCurrentSong().artist);
            updatePosition(intent.getIntExtra("current_position", 1));
            changePlaying(intent.getBooleanExtra("is_playing", false));
            songId = intent.getIntExtra("song_id", 0);
            extraId = intent.getIntExtra("extra_id", 0);
            plName = intent.getStringExtra("name");
            // All songs when the broadcast has no playlist, matching the field's initial value.
            playlistId = intent.getIntExtra("playlist_id", Playlist.Types.ALL_ID);
            // The cover URI is the media store album art path followed by the current song's
            // coverId.
            imageLoader.displayImage("content://media/external/audio/albumart/" + Queue.getInstance().getCurrentSong().coverId, album, Utils.getDefaultImageLoaderOptions());
        }

    }

    private class BottomPanelUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the position changes here; title, play state and duration stay as the last
            // song_info set them.
            updatePosition(intent.getIntExtra("current_position", 1));
        }

    }




}
