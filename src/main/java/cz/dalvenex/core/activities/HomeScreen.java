/*
 * Hosts the app's main screens as fragments swapped into one container, chosen by the Frame enum
 * from the launching intent's "screen" and "bundle" extras or from later calls. changeFragment
 * keeps backStack, a stack of Frame values, in step with the FragmentManager back stack: a frame
 * is pushed exactly when its transaction is added to the fragment back stack, and onBackPressed
 * pops both together. Each frame also decides whether the bottom tracker view shows, while the
 * currentSong frame replaces this task with another activity instead. Destroying the activity
 * tells the Player service to stop.
 */
package cz.dalvenex.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.dalvenex.core.R;
import cz.dalvenex.core.fragments.AboutFragment;
import cz.dalvenex.core.fragments.AbstractFragment;
import cz.dalvenex.core.fragments.EditPlaylistFragment;
import cz.dalvenex.core.fragments.EvolutionFragment;
import cz.dalvenex.core.fragments.GamesFragment;
import cz.dalvenex.core.fragments.HomeFragment;
import cz.dalvenex.core.fragments.PlaylistFragment;
import cz.dalvenex.core.fragments.SearchFragment;
import cz.dalvenex.core.fragments.SongAddToFragment;
import cz.dalvenex.core.fragments.StatisticsFragment;
import cz.dalvenex.core.services.Player;

import java.util.Stack;

public class HomeScreen extends SlidingFragmentActivity {
	
	public enum Frame{none, home, playlist, search, addTo, currentSong, editPlaylist, 
		statistics, games, evolution, about};
		private View tracker;
	
	/**
	 * Static, so it is shared by every instance and outlives a single activity; changeFragment
	 * sets it to playlist, currentSong or home.
	 */
	protected static Frame fromFrame = Frame.home;
	
	private Stack<Frame> backStack = new Stack<Frame>();
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before initSlidingMenu and init, since both look up views
		// in it.
		setContentView(R.layout.activity_homescreen);
		initSlidingMenu(this);
		init();
		tracker = findViewById(R.id.bottom_tracker_fragment);
		// A missing "screen" extra falls back to home.
		Frame frame = (Frame) getIntent().getSerializableExtra("screen");
		if(frame == null){
			frame = Frame.home;
		}
		changeFragment(frame, (Bundle) getIntent().getParcelableExtra("bundle"));
	};
	
	protected void onResume() {
		super.onResume();
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Frame frame = (Frame) intent.getSerializableExtra("screen");
		// Intents without a "screen" extra leave the current screen as it is.
		if(frame != null){
			changeFragment(frame, (Bundle) intent.getParcelableExtra("bundle"));
		}
	}
	
	/**
	 * Keys of the extras read in onCreate and onNewIntent.
	 */
	public static final String frag = "screen", bundle = "bundle";
	
	public void changeFragment(Frame f){
		changeFragment(f, null);
	}
	
	public void changeFragment(Frame f, Bundle args){
		boolean addToStack = false;
		AbstractFragment newFg;
		boolean showTracker;
		// Going home empties the stack. A frame is pushed unless it is editPlaylist opened from
		// another screen, is already on top, or is home; so an empty stack means home is showing
		// and the first Back there finishes.
		if(f == Frame.home){
			backStack.clear();
		}
		// Example: with [playlist] on the stack, opening editPlaylist leaves one entry and keeps
		// the transaction off the fragment back stack, so Back there takes the size-one branch of
		// onBackPressed and goes home.
		if((f != Frame.editPlaylist || backStack.size() <= 0) && (backStack.size() <= 0 || backStack.peek() != f) && f != Frame.home){
			addToStack = true;
			backStack.push(f);
		}
		switch (f) {
		case statistics:
			newFg = StatisticsFragment.newInstance();
			showTracker = true;
			break;
		case games:
			newFg = GamesFragment.newInstance();
			showTracker = true;
			break;
		case playlist:
			newFg = PlaylistFragment.newInstance(args);
			showTracker = true;
			fromFrame = Frame.playlist;
			break;
		case search:
			newFg = SearchFragment.newInstance();
			showTracker = false;
			break;
		case addTo:
			// args must be non-null and carry song_id and name; they are also copied into this
			// activity's own intent.
			getIntent().putExtra("right_menu", false);
			getIntent().putExtra("song_id", args.getInt("song_id"));
			getIntent().putExtra("name", args.getString("name"));
			newFg = SongAddToFragment.newInstance(args);
			showTracker = false;
			break;
		case editPlaylist:
			newFg = EditPlaylistFragment.newInstance(args);
			showTracker = false;
			break;
		case evolution:
			newFg = EvolutionFragment.newInstance();
			showTracker = true;
			break;
		case about:
			newFg = AboutFragment.newInstance();
			showTracker = true;
			break;
		case currentSong:
			// No fragment transaction happens here: the task is cleared, CurrentSongActivity
			// started, and the method returns early.
			Intent in = new Intent(this, CurrentSongActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			finish();
			startActivity(in);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			fromFrame = Frame.currentSong;
			return;
		// Reached by home and none; an optional "tab" in args picks the home tab, default 0.
		default:
			newFg = HomeFragment.newInstance();
			if(args != null){
				((HomeFragment)newFg).selectTab(args.getInt("tab", 0));
			}
			fromFrame = Frame.home;
			showTracker = true;
			break;
		}
		// While the menu is open, the swap waits until it closes and then runs animated; the
		// listener clears itself so it fires only once. The final locals are copies for the
		// anonymous class.
		if(slidingMenu.isMenuShowing()){
			final AbstractFragment fragment = newFg;
			final boolean showTrackerNow = showTracker;
			final boolean addToStackNow = addToStack;
			slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
				@Override
				public void onClosed() {
					animateTransition(fragment, showTrackerNow, true, addToStackNow);
					slidingMenu.setOnClosedListener(null);
				}
			});
		} else{
			animateTransition(newFg, showTracker, false, addToStack);
		}
	}
	
	private void animateTransition(AbstractFragment newFg, boolean showTracker, boolean animate, boolean addToStack){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		if(animate){
			fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit);
		}
		fragmentTransaction.replace(R.id.homeFragment, newFg);
		// Matches the backStack push above, so one Back undoes both.
		if(addToStack){
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
		// Without animation the tracker is set at once; with it, the tracker only slides when its
		// shown state has to change.
		if(!animate){
			tracker.setVisibility(showTracker ? View.VISIBLE : View.GONE);
		} else {
			if(showTracker && !tracker.isShown()){
				animateTracker(false);
			} else if (!showTracker && tracker.isShown()){
				animateTracker(true);
			}
		}
	}
	/**
	 * Slides the tracker down by its own height to hide it, or up from there to show it, over 500
	 * ms; visibility is set as the animation starts.
	 */
	private void animateTracker(boolean hide){
		TranslateAnimation animate;
		if(hide){
			animate  = new TranslateAnimation(0,0,0,tracker.getHeight());
		} else{
			animate = new TranslateAnimation(0,0,tracker.getHeight(),0);
		}
        animate.setDuration(500);
        tracker.startAnimation(animate);
        if(hide){
        	tracker.setVisibility(View.GONE);
        }else{
        	tracker.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed(){
		if (slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
		} else if(backStack.size() == 0) {
			finish();
		} else if(backStack.size() == 1){
			// One entry means one screen above home: pop it and rebuild home, which empties the
			// stack.
			backStack.pop();
			changeFragment(Frame.home);
		} else {
			if(backStack.size() > 0){
				// Two or more entries: pop ours, and the base class then closes a menu or pops the
				// fragment back stack.
				backStack.pop();
			}
			super.onBackPressed();
		}
	} 

	protected void onDestroy() {
		// Asks the Player service to stop before the activity is torn down.
		Intent in = new Intent(getBaseContext(), Player.class);
		in.setAction("com.android.music.musicservicecommand");
		in.putExtra("command", "stop_service");
		startService(in);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees the image loader's in-memory bitmaps.
		ImageLoader.getInstance().clearMemoryCache();
	}
	
}
