/*
 * Hosts a libGDX game, chosen by GameFactory from the saved "selected_game" and "master_mode"
 * preferences, and links it to Android views and the Player service. IGameActivity calls that
 * touch the UI post a Message whose arg1 is a Messages code. mHandler handles these on the thread
 * that created it in onCreate. Song playback runs in Player through startService intents with a
 * "command" extra. BottomPanelReceiver feeds the progress bar, the cover background and the end of
 * the game from "song_info" and "song_update" broadcasts. Changing the song or game goes through
 * ChangeActivity for a result, after which this activity finishes and starts a fresh copy of
 * itself.
 */
package cz.dalvenex.core.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;

import cz.dalvenex.core.R;
import cz.dalvenex.core.game.AbstractGame;
import cz.dalvenex.core.game.GameFactory;
import cz.dalvenex.core.game.IGameActivity;
import cz.dalvenex.core.image.CustomImageLoadingListener;
import cz.dalvenex.core.music.AudioProvider;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.music.Song;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.prefs.Preferences;
import cz.dalvenex.core.services.Player;

import java.util.ArrayList;

public class GameActivity extends AndroidApplication implements IGameActivity {

    private FrameLayout fl;

    private IntentFilter infoFilter = new IntentFilter();
    private BottomPanelReceiver receiver;

    private int plId;
    private String plName;
    private int extraId;
    /**
     * Last position from a "song_update" broadcast, returned by getSongPosition and reset to 0 by
     * resetSong.
     */
    private int songPosition;
    private Intent serviceIntent;
    private Song s;

    protected int width, height;
    /**
     * Song duration from the last "song_info" broadcast; it is 100 until one arrives.
     */
    private int mDuration = 100;

    /**
     * Number of life icons created by addLivesView. While it is 0, resetLives and removeLife do
     * nothing, so they don't touch a null livesArray.
     */
    private int LIVES = 0;

    private ArrayList<ImageView> livesArray;
    private AbstractGame base;

    private Button mCloseButton;
    private Button mPauseButton;
    private TextView mScore;
    private int score;
    private SeekBar mTracker;
    private RelativeLayout upTracker, bg;
    private LinearLayout lifeArea;

    /**
     * Static, so each new instance's onCreate replaces the handler used by all instances.
     */
    private static Handler mHandler;

    public Preferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_layout);
        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();

        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // arg1 holds the Messages code. arg2 carries the payload for SCORE, ADD_LIVES,
                // REMOVE_LIFE and MASTER (1 means on).
                switch (msg.arg1){
                    case Messages.CLOSE_GAME:
                        onBackPressed();
                        break;
                    case Messages.SCORE:
                        mScore.setText(String.valueOf(msg.arg2));
                        break;
                    case Messages.SHOW_PAUSE_BUTTON:
                        mPauseButton.setVisibility(View.VISIBLE);
                        break;
                    case Messages.HIDE_PAUSE_BUTTON:
                        mPauseButton.setVisibility(View.GONE);
                        break;
                    case Messages.ADD_PAUSE_BUTTON:
                        initPauseButton();
                        break;
                    case Messages.HIDE_CLOSE_BUTTON:
                        mCloseButton.setVisibility(View.GONE);
                        break;
                    case Messages.SHOW_CLOSE_BUTTON:
                        mCloseButton.setVisibility(View.VISIBLE);
                        break;
                    case Messages.ADD_LIVES:
                        addLivesView(msg.arg2);
                        break;
                    case Messages.REMOVE_LIFE:
                        removeLife(msg.arg2);
                        break;
                    case Messages.RESET_LIVES:
                        resetLives();
                        break;
                    case Messages.CHANGE_SONG:
                        changeSongAct();
                        break;
                    case Messages.CHANGE_GAME:
                        changeGameAct();
                        break;
                    case Messages.MASTER:
                        mPrefs.putBoolean("master_mode",msg.arg2 == 1);
                        break;
                }
            }
        };

        mPrefs = Preferences.getInstance(this);

        fl = (FrameLayout)findViewById(R.id.game_container);
        mScore = (TextView)findViewById(R.id.score);
        mCloseButton = (Button)findViewById(R.id.close_button);
        mPauseButton = (Button)findViewById(R.id.pause_button);
        mTracker = (SeekBar)findViewById(R.id.song_progress);
        upTracker = (RelativeLayout)findViewById(R.id.tracker_up);
        bg = (RelativeLayout)findViewById(R.id.bg);
        receiver = new BottomPanelReceiver();
        serviceIntent = new Intent(this, Player.class);
        serviceIntent.setAction("com.android.music.musicservicecommand");

        // -1 means no song was chosen, so the queue's current song is played.
        int songId = getIntent().getIntExtra("song_id",-1);

        if (songId == -1){
            s = Queue.getInstance().getCurrentSong();
        } else {
            s = AudioProvider.getInstance().getSong(songId);
        }
        // Missing playlist extras fall back to the queue's current playlist.
        plId = getIntent().getIntExtra("playlist_id",Queue.getInstance().getPlaylist().id);
        extraId = getIntent().getIntExtra("extra_id",Queue.getInstance().getPlaylist().extraId);
        plName  = getIntent().getStringExtra("name");
        // songId may still be -1 here; the intent is only sent when the game calls startSong with
        // the "play_game" command.
        serviceIntent.putExtra("song_id",songId);
        serviceIntent.putExtra("playlist_id",plId);
        serviceIntent.putExtra("extra_id",extraId);
        serviceIntent.putExtra("name",plName);
        serviceIntent.putExtra("command","play_game");

        base = GameFactory.create(mPrefs.getInt("selected_game"),this, s,mPrefs.getBoolean("master_mode"));

        // initializeForView wraps the game in the view that is placed in the container.
        View view = initializeForView(base);

        fl.addView(view);

        infoFilter.addAction("song_info");
        infoFilter.addAction("song_update");
        // Sends "game_restart" and zeroes the position before the game starts.
        resetSong();

        // Posted as a message, so the button is shown after onCreate returns.
        showCloseButton();
    }

    private void changeGameAct(){
        changeAct(ChangeActivity.CHANGEABLES.game);
    }
    private void changeAct(int type){
        Intent i = new Intent(GameActivity.this,ChangeActivity.class);
        i.putExtra(ChangeActivity.CHANGEABLES.change,type);
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(i,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER is sent by ChangeActivity.resultOk. A cancel (0) keeps
        // this game running. On a pick, this instance finishes and a fresh GameActivity starts
        // with the same playlist extras.
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER){
            finish();
            Intent in = new Intent(this,GameActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Utils.log(getClass(),"Pl id game " + plId);
            in.putExtra("playlist_id",plId);
            in.putExtra("extra_id",extraId);
            in.putExtra("name",plName);
            // ChangeActivity.resultOk() adds no extra, so -1 keeps the current song s.id;
            // resultOk(42) starts song 42.
            in.putExtra("song_id",data.getIntExtra("song_id",-1) == -1 ? s.id : data.getIntExtra("song_id",-1));
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
            startActivity(in);
        }
    }

    private void changeSongAct(){
        changeAct(ChangeActivity.CHANGEABLES.song);
    }

    /**
     * Run only through ADD_PAUSE_BUTTON, so the click listener is attached on the handler's
     * thread.
     */
    private void initPauseButton(){
        mPauseButton.setVisibility(View.VISIBLE);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                base.pause();
            }
        });
    }

    @Override
    public void addPauseButton() {
        Message msg = new Message();
        msg.arg1 = Messages.ADD_PAUSE_BUTTON;
        mHandler.sendMessage(msg);
    }

    /**
     * Creates `lives` full icons (live2) in the health bar and keeps them in livesArray by index.
     */
    public void addLivesView(int lives) {
        LIVES = lives;
        livesArray = new ArrayList<ImageView>(LIVES);
        lifeArea = (LinearLayout)findViewById(R.id.health_bar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5,0,5,0);
        for (int i = 0; i < LIVES; i++) {

            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.live2);
            iv.setLayoutParams(lp);
            lifeArea.addView(iv);
            livesArray.add(iv);
            Utils.log(getClass(), "adding lives");
        }



    }

    public void resetLives() {
        for (int i = 0; i < LIVES; i++) {
            livesArray.get(i).setImageResource(R.drawable.live2);
        }
    }

    /**
     * Marks icons at index `lives` and above as lost (live1). Example: LIVES=3 and lives=1 turns
     * icons 1 and 2 to live1 and leaves icon 0 full. Icons are refilled only by resetLives.
     */
    public void removeLife(int lives) {
        for (int i = lives ; i < LIVES; i++){
            livesArray.get(i).setImageResource(R.drawable.live1);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * activity is in front.
     */
    private class BottomPanelReceiver extends BroadcastReceiver {
        /**
         * Album id of the cover last loaded. It starts at 0, the default for a missing extra, so
         * that case never triggers a load.
         */
        private int lastId = 0;
        private CustomImageLoadingListener imageListener = new CustomImageLoadingListener(GameActivity.this,width,height){

            @Override
            public void changeBg(String imageUri,Bitmap b) {
                // A missing cover falls back to the default image, so the background always
                // cross-fades to something.
                if (b == null){
                    b = this.getDefault();
                }

                Drawable d = new BitmapDrawable(b);
                Drawable img = bg.getBackground();
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{img,d});
                transition.setCrossFadeEnabled(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    bg.setBackgroundDrawable(transition);
                } else {
                    bg.setBackground(transition);
                }
                transition.startTransition(400);
                img.setCallback(null);
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("song_info")){
                mDuration = intent.getIntExtra("song_duration",100);

                boolean finished = intent.getBooleanExtra("finished",false);

                // A finished song ends the game, and the cover is not updated for that broadcast.
                if(finished){
                    base.finishGame();
                } else {
                    int albumId = intent.getIntExtra("album_id",0);
                    if (albumId != lastId) {
                        imageListener.loadFromCache(albumId);
                        lastId = albumId;
                    }
                }


            } else if (intent.getAction().equals("song_update")){
                songPosition = intent.getIntExtra("current_position",0);
                // Utils.progressPercent turns the position and the last known duration into the
                // SeekBar value.
                mTracker.setProgress(Utils.progressPercent(songPosition, mDuration));
            }
        }
    }



    @Override
    public void setMaster(boolean masterMode) {
        Message msg = new Message();
        msg.arg1 = Messages.MASTER;
        msg.arg2 = masterMode ? 1 : 0;
        mHandler.sendMessage(msg);
    }

    @Override
    public void startSong(){
        startService(serviceIntent);
    }

    @Override
    public Preferences getPrefs() {
        return mPrefs;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.log(getClass(), "Resume ga");
        // After registering, the "song_info" request makes Player report the current duration and
        // cover at once.
        registerReceiver(receiver, infoFilter);
        Intent intent = new Intent(this, Player.class);
        intent.setAction("com.android.music.musicservicecommand");
        intent.putExtra("command", "song_info");
        startService(intent);

        // Attached on resume and removed in onPause, so taps act only while the activity is in
        // front.
        mCloseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                close();
            }
        });

    }

    @Override
    protected void onDestroy() {
        Intent intent = new Intent(this, Player.class);
        intent.setAction("com.android.music.musicservicecommand");
        // Tells Player the game is over. The game's analyzer is disposed after super.onDestroy.
        intent.putExtra("command", "game_end");
        startService(intent);
        super.onDestroy();

        base.getAnalyzer().dispose();

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        mCloseButton.setOnClickListener(null);

    }

    @Override
    public void setScore(int score) {
        // Stored at once for getScore; the TextView changes when the SCORE message is handled.
        this.score = score;
        Message msg = new Message();
        msg.arg1 = Messages.SCORE;
        msg.arg2 = score;
        mHandler.sendMessage(msg);
    }

    @Override
    public void hideCloseButton() {
        Message msg = new Message();
        msg.arg1 = Messages.HIDE_CLOSE_BUTTON;
        mHandler.sendMessage(msg);
    }

    @Override
    public void hidePauseButton() {
        Message msg = new Message();
        msg.arg1 = Messages.HIDE_PAUSE_BUTTON;
        mHandler.sendMessage(msg);
    }

    @Override
    public void showPauseButton() {
        Message msg = new Message();
        msg.arg1 = Messages.SHOW_PAUSE_BUTTON;
        mHandler.sendMessage(msg);
    }

    @Override
    public void showCloseButton() {
        Message msg = new Message();
        msg.arg1 = Messages.SHOW_CLOSE_BUTTON;
        mHandler.sendMessage(msg);
    }

    @Override
    public void changeSong() {
        Message msg = new Message();
        msg.arg1 = Messages.CHANGE_SONG;
        mHandler.sendMessage(msg);
    }

    @Override
    public void changeGame() {
        Message msg = new Message();
        msg.arg1 = Messages.CHANGE_GAME;
        mHandler.sendMessage(msg);
    }

    @Override
    public void addLifeArea(int lives) {
        Message msg = new Message();
        msg.arg1 = Messages.ADD_LIVES;
        msg.arg2 = lives;
        mHandler.sendMessage(msg);
    }

    @Override
    public void resetLifeArea() {
        Message msg = new Message();
        msg.arg1 = Messages.RESET_LIVES;
        mHandler.sendMessage(msg);
    }

    @Override
    public void setLives(int lives) {
        Message msg = new Message();
        msg.arg1 = Messages.REMOVE_LIFE;
        msg.arg2 = lives;
        mHandler.sendMessage(msg);
    }

    @Override
    public int getSongPosition() {
        return songPosition;
    }

    @Override
    public int getScore() {
        // The last score given to setScore, which the TextView shows once its message is handled.
        return score;
    }

    @Override
    public final void pauseSong() {
        Intent i = new Intent(this, Player.class);
        i.setAction("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        startService(i);
    }

    @Override
    public final void playSong() {
        Intent i = new Intent(this, Player.class);
        i.setAction("com.android.music.musicservicecommand");
        // "togglepause" flips the player's state, so the result depends on whether the song is
        // paused or playing.
        i.putExtra("command", "togglepause");
        startService(i);
    }

    @Override
    public void resetSong() {
        Intent i = new Intent(this, Player.class);
        i.setAction("com.android.music.musicservicecommand");
        i.putExtra("command", "game_restart");
        songPosition = 0;
        startService(i);
    }

    @Override
    public void gameScreen() {
        // Opens HomeScreen on its games frame and closes this game.
        Intent in = new Intent(GameActivity.this,HomeScreen.class);
        in.putExtra("screen",HomeScreen.Frame.games);
        startActivity(in);
        finish();
    }

    @Override
    public void close() {
        Message msg = new Message();
        msg.arg1 = Messages.CLOSE_GAME;
        mHandler.sendMessage(msg);
    }


    /**
     * Codes placed in Message.arg1 and switched on in mHandler. Each must be distinct, or the
     * switch won't compile.
     */
    public static class Messages {
        public static final int SCORE = 0;
        public static final int CLOSE_GAME = 1;
        public static final int ADD_PAUSE_BUTTON = 3;
        public static final int HIDE_PAUSE_BUTTON = 8;
        public static final int SHOW_PAUSE_BUTTON = 7;
        public static final int HIDE_CLOSE_BUTTON = 2;
        public static final int SHOW_CLOSE_BUTTON = 4;
        public static final int ADD_LIVES = 9;
        public static final int REMOVE_LIFE = 10;
        public static final int RESET_LIVES = 11;
        public static final int CHANGE_SONG = 5;
        public static final int CHANGE_GAME = 6;
        public static final int MASTER = 12;
    }
}
