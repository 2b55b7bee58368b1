/*
 * Base activity for screens with a sliding side menu, a background that cross-fades to the current
 * album cover, and two-finger gestures over the whole window. onCreate reads the display size and
 * builds the image listener; subclasses then call setContentView, initSlidingMenu or
 * initSlidingMenuRight, and init, since init looks up the background and volume views. While
 * resumed, a receiver for "song_info" broadcasts asks the image listener for a new album's cover,
 * and its changeBg callback swaps the backgrounds of both content and menu. dispatchTouchEvent
 * takes over every two-pointer event, locks onto one axis, and turns horizontal moves into seek
 * commands to the Player service and vertical moves into music stream volume.
 */
package cz.dalvenex.core.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import cz.dalvenex.core.R;
import cz.dalvenex.core.fragments.SongAddToMenuFragment;
import cz.dalvenex.core.image.CustomImageLoadingListener;
import cz.dalvenex.core.services.Player;

public abstract class SlidingFragmentActivity extends FragmentActivity {
	public SlidingMenu slidingMenu;
	
	/**
	 * Display size in pixels, read once in onCreate; height also scales the volume gesture.
	 */
	protected int width, height;
	private CustomImageLoadingListener imageListener;
	
	private RelativeLayout bg;
	
	/**
	 * Start and latest coordinates of the second pointer in a two-finger gesture, zeroed when the
	 * gesture ends.
	 */
	private int GLOBAL_TOUCH_POSITION_X = 0;
	private int GLOBAL_TOUCH_CURRENT_POSITION_X = 0;
	
	private int GLOBAL_TOUCH_POSITION_Y = 0;
	private int GLOBAL_TOUCH_CURRENT_POSITION_Y = 0;
	
	/**
	 * Axis lock: once one is set, later moves in the same gesture go only to its handler.
	 */
	private boolean movingUp = false;
	private boolean movingLeft = false;
	
	private RelativeLayout volume_filter;
	private View volume;
	private TextView volumeValue;
	
	private AudioManager audio;
	private int maxVolume;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initImageListener, which is given width and height.
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		initImageListener();
		// The receiver is registered in onResume and unregistered in onPause, so broadcasts are
		// handled only while the activity is in front.
		infoFilter.addAction("song_info");
		receiver = new BottomPanelReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, infoFilter);
	}
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}
	
	protected void init(){
		// Needs the content view set; the background starts from the image listener's current
		// bitmap, and the volume views and maximum stream volume are cached for setVolume.
		bg = (RelativeLayout) findViewById(R.id.bg);
		// setBackground exists only from Jelly Bean on; older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){ 
			bg.setBackgroundDrawable(new BitmapDrawable(imageListener.getCurrentBg()));
		} else{
			bg.setBackground(new BitmapDrawable(imageListener.getCurrentBg()));
		}
		volume_filter = (RelativeLayout) findViewById(R.id.volume_filter);
		volume = findViewById(R.id.volume_meter);
		volumeValue = (TextView) findViewById(R.id.volume_value);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Static flag, true from the start of the menu opening until it has fully opened.
	 */
	protected static boolean isMenuOpening = false;
    protected void initSlidingMenu(Activity act){
		// Left menu sliding over the whole content; only a margin strip at the edge starts a drag.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setOnOpenListener(openListener);
		slidingMenu.setOnOpenedListener(openedListener);
		slidingMenu.setMenu(R.layout.sliding_left_menu);
		slidingMenu.attachToActivity(act, SlidingMenu.SLIDING_CONTENT);
	}
    
    protected void initSlidingMenuRight(Activity act){
    	// Builds the left menu first, then adds the right menu and fills its container with a new
    	// SongAddToMenuFragment.
    	initSlidingMenu(act);
    	slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setSecondaryShadowDrawable(R.drawable.shadow);
		slidingMenu.setSecondaryMenu(R.layout.sliding_right_menu);
		slidingMenu.setSecondaryOnOpenListner(openListener);
		Fragment menuFragment = new SongAddToMenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.sliding_right_menu, menuFragment).commit();
    }
    
    public void reloadRightMenu(){
    	Fragment fg = getSupportFragmentManager().findFragmentById(R.id.sliding_right_menu);
		// Does nothing unless the right-menu container holds a SongAddToMenuFragment.
		if(fg != null && fg instanceof SongAddToMenuFragment){
			((SongAddToMenuFragment)fg).reload();
		}
	}

	private SlidingMenu.OnOpenListener openListener = new SlidingMenu.OnOpenListener() {
		@Override
		public void onOpen() {
			isMenuOpening = true;
		}
	};
	
	private SlidingMenu.OnOpenedListener openedListener = new SlidingMenu.OnOpenedListener() {
		@Override
		public void onOpened() {
			isMenuOpening = false;
		}
	};
	
	@Override
	public void onBackPressed(){
		// Back closes whichever menu is open first; only with both closed does default back
		// handling run.
		if(slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()){
			slidingMenu.toggle();
		} else{
			super.onBackPressed();
		} 
	} 
	
	
	public void showLeftMenu(){
		slidingMenu.showMenu();
	}
	
	private void showVolume(boolean show){
		volume_filter.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	// Two-finger gestures: horizontal movement scrubs the song, vertical movement sets the volume.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean retValue = false;
		 if(ev.getPointerCount() == 2){
			// Two-pointer events are not passed on; the views receive only a synthetic down at the
			// origin, and false is returned.
			super.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
		        int action = ev.getActionMasked();
		        switch(action) {
		        case MotionEvent.ACTION_DOWN:
		        	GLOBAL_TOUCH_POSITION_X = (int) ev.getX(1);
		        	GLOBAL_TOUCH_POSITION_Y = (int) ev.getY(1);
		            break;

		        case MotionEvent.ACTION_UP:
		        	GLOBAL_TOUCH_CURRENT_POSITION_X = 0;
		        	GLOBAL_TOUCH_CURRENT_POSITION_Y = 0;
		        	volume.setVisibility(View.GONE);
		        	lastDiffX = 0;
		        	movingLeft = false;
		        	movingUp = false;
					break;
					
		        case MotionEvent.ACTION_MOVE:
		        	// Deltas are start minus current, so moving right or down gives negatives. The
		        	// first move locks the axis with more travel, e.g. dx -60 and dy 10 lock
		        	// horizontal scrubbing; equal travel locks neither and waits for the next
		        	// move.
		        	GLOBAL_TOUCH_CURRENT_POSITION_X = (int) ev.getX(1);
		        	GLOBAL_TOUCH_CURRENT_POSITION_Y = (int) ev.getY(1);
		        	int diffX = GLOBAL_TOUCH_POSITION_X - GLOBAL_TOUCH_CURRENT_POSITION_X;
		        	int diffY = GLOBAL_TOUCH_POSITION_Y - GLOBAL_TOUCH_CURRENT_POSITION_Y;
		        	if(movingLeft){
		        		scrub(diffX);
		        	} else if(movingUp){
		        		volume(diffY);
		        	} else if(Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) - Math.abs(diffY) > 0){
		        		movingLeft = true;
		        		scrub(diffX);
		        	} else if(Math.abs(diffX) < Math.abs(diffY) && Math.abs(diffX) - Math.abs(diffY) < 0){
		        		movingUp = true;
		        		volume(diffY);
		        	}
		        	break;

		        case MotionEvent.ACTION_POINTER_DOWN:
		        	// The second finger touching down sets the gesture start.
		        	GLOBAL_TOUCH_POSITION_X = (int) ev.getX(1);
		        	GLOBAL_TOUCH_POSITION_Y = (int) ev.getY(1);
		            break;

		        default:
		        	 // Any other action, such as a pointer lifting, hides the volume overlay and
		        	 // drops the axis lock.
		        	 showVolume(false);
		             lastDiffX = 0;
		        	 movingLeft = false;
		        	 movingUp = false;
		        	 break;
		        }

		    } else{
		    	// One finger: clear all gesture state and dispatch normally.
		    	lastDiffX = 0;
		    	movingLeft = false;
		    	movingUp = false;
		    	GLOBAL_TOUCH_POSITION_X = 0;
	        	GLOBAL_TOUCH_CURRENT_POSITION_X = 0;
	        	GLOBAL_TOUCH_POSITION_Y = 0;
	        	GLOBAL_TOUCH_CURRENT_POSITION_Y = 0;
	        	showVolume(false);
		    	retValue = super.dispatchTouchEvent(ev);
		    }
		    return retValue;
	}

	private void volume(int diffY) {
		// Shows the volume overlay and sets the level from the second finger's current y.
		showVolume(true);
		setVolume(GLOBAL_TOUCH_CURRENT_POSITION_Y);
	}

	private void setVolume(int volume) {
		// Moves the meter to the finger's y and maps it to a level where the screen top is 100
		// percent and the bottom 0. E.g. height 1000 and y 250 give (1000-250)*100/1000 = 75
		// percent; with maxVolume 15, 15*75/100 = 11 by integer division. Flag 0 asks for no
		// system volume UI.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.volume.getLayoutParams();
		lp.setMargins(0, volume, 0, 0);
		this.volume.setLayoutParams(lp);
		int vol = (maxVolume * (((height - volume) * 100/height)))/100;
		volumeValue.setText(String.valueOf(((height - volume) * 100/height)));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}

	/**
	 * Previous horizontal delta, reset to 0 when a gesture ends, so the first scrub compares
	 * against 0.
	 */
	private int lastDiffX = 0;
	
	private void scrub(int diffX) {
		
		// Each move sends one "new_position" command; add_position is true when the delta fell
		// since the last move, i.e. the finger went further right. E.g. start x 400, last x 420
		// (delta -20), now 450 (delta -50): -50 < -20 gives true.
		Intent in = new Intent(getBaseContext(), Player.class);
		in.setAction("com.android.music.musicservicecommand");
		in.putExtra("command", "new_position");
		in.putExtra("add_position", diffX < lastDiffX);
		startService(in);
		lastDiffX = diffX;
	}

	private IntentFilter infoFilter = new IntentFilter();
	private SlidingFragmentActivity.BottomPanelReceiver receiver;
	
	private class BottomPanelReceiver extends BroadcastReceiver {
		/**
		 * A cover loads only when album_id changes; a missing id reads as 0, matching the initial
		 * lastId, so it is skipped.
		 */
		private int lastId = 0;
		@Override
		public void onReceive(Context context, Intent intent) {
			int albumId = intent.getIntExtra("album_id", 0);
			if(albumId != lastId){
				imageListener.loadFromCache(albumId);
				lastId = albumId;
			}
		}
	}
	
	private void initImageListener() {
		imageListener = new CustomImageLoadingListener(this, width, height) {
			@Override
			public void changeBg(String imageUri, Bitmap loadedImage) {
				Bitmap source;
				// A null bitmap falls back to the listener's default image.
				if(loadedImage == null){
					source = getDefault();
				} else{
					source = loadedImage;
				}
				BitmapDrawable coverDrawable = new BitmapDrawable(source);
				Drawable firstDrawable = bg.getBackground();
				// From the last cover shown, not from the former cross-fade, so they don't nest.
				if(firstDrawable instanceof TransitionDrawable){
					firstDrawable = ((TransitionDrawable) firstDrawable).getDrawable(1);
				}
				// Content and menu each get their own TransitionDrawable over the same two layers.
				// Only the content one cross-fades; the menu one draws the new cover fading in
				// over the old. Both run for 400 ms.
				TransitionDrawable trans = new TransitionDrawable(new Drawable[] { firstDrawable, coverDrawable });
				TransitionDrawable transMenu = new TransitionDrawable(new Drawable[] { firstDrawable, coverDrawable });
				trans.setCrossFadeEnabled(true);
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){ 
					bg.setBackgroundDrawable(trans);
					slidingMenu.setBackgroundDrawable(transMenu);
				} else{
					bg.setBackground(trans);
					slidingMenu.setBackground(transMenu);
				}
				trans.startTransition(400);
				transMenu.startTransition(400);
			}
		};
	}
}
