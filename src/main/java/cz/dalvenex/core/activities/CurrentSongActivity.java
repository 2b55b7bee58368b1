/*
 * Shows the now-playing screen in a sliding-menu activity and turns single-finger gestures into
 * actions. A horizontal swipe sends "next" or "previous" to the Player service. A downward swipe,
 * or back with both menus closed, replaces the task with HomeScreen on the queue's playlist.
 * dispatchTouchEvent tracks each touch from its down position in the GLOBAL_TOUCH_POSITION fields.
 * The `activated` flag makes sure one gesture fires at most once per touch.
 */
package cz.dalvenex.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import cz.dalvenex.core.R;
import cz.dalvenex.core.fragments.CurrentSongFragment;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.services.Player;

public class CurrentSongActivity extends SlidingFragmentActivity{

    /**
     * Screen width, used to ignore swipes that start within 50 px of either edge.
     */
    private int width;
    private int GLOBAL_TOUCH_POSITION_Y = 0;
    private int GLOBAL_TOUCH_POSITION_X = 0;
    /**
     * True once a gesture has fired in the current touch. It is cleared by any action other than
     * down or move, for example ACTION_UP or ACTION_CANCEL.
     */
    private boolean activated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_song);
        initSlidingMenuRight(this);
        init();


        width = getWindowManager().getDefaultDisplay().getWidth();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.homeFragment, CurrentSongFragment.newInstance());
        fragmentTransaction.commit();

    }

    @Override
    public void onBackPressed() {
        // With no menu open, back leaves for the playlist instead of finishing; otherwise it only
        // toggles the sliding menu.
        if (!slidingMenu.isMenuShowing() && !slidingMenu.isSecondaryMenuShowing()) {
            showPlaylist();
        } else {
            slidingMenu.toggle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the fade animation used when this activity leaves the screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void showPlaylist() {
        Intent intent = new Intent(this, HomeScreen.class);
        intent.putExtra("screen", HomeScreen.Frame.playlist);
        Bundle b = new Bundle();
        // The id, extra id and name of the queue's current playlist are passed so HomeScreen can
        // open that playlist.
        b.putInt("playlist_id",Queue.getInstance().getPlaylist().id);
        b.putInt("extra_id",Queue.getInstance().getPlaylist().extraId);
        Utils.log(getClass(),Queue.getInstance().getPlaylist().name);
        b.putString("name",Queue.getInstance().getPlaylist().name);
        intent.putExtra("bundle",b);
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, leaving the
        // HomeScreen as its only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    // Single-finger horizontal swipe switches songs, a downward swipe opens the playlist.
    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {

        if (isMenuOpening){
            return super.dispatchTouchEvent(m);
        }

        int pointerCount = m.getPointerCount();

        // A second finger or an open menu turns gesture tracking off for this event, and the event
        // is dispatched normally.
        if (pointerCount != 1 || slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
            GLOBAL_TOUCH_POSITION_Y = 0;
            return super.dispatchTouchEvent(m);
        }

        // Until a gesture fires, views still get each event. After that, the remaining events of
        // the touch are withheld from them.
        if (!activated){
            super.dispatchTouchEvent(m);
        }


        int action = m.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) (GLOBAL_TOUCH_POSITION_X - m.getX(0));
                int moveY = (int) (GLOBAL_TOUCH_POSITION_Y - m.getY(0));


                // Needs a start at least 50 px from each edge, more horizontal than vertical
                // movement, under 30 px vertical drift and over 100 px horizontal travel. Example:
                // down at x=300 and moved to x=180 gives moveX=120, so "next" is sent; moving left
                // to right gives a negative moveX and sends "previous".
                if(!activated && (GLOBAL_TOUCH_POSITION_X > 50) && (GLOBAL_TOUCH_POSITION_X < (width-50)) && (Math.abs(moveX) > Math.abs(moveY)) && Math.abs(moveY) < 30 && Math.abs(moveX) > 100){
                    activated = true;
                    if (moveX > 0){
                        sendCommand("next");
                    } else {
                        sendCommand("previous");
                    }
                    return true;
                }
                // moveY is start minus current, so a negative value means the finger moved down.
                // Example: down at y=400, now at y=460 with 5 px sideways drift, gives moveY=-60
                // and opens the playlist.
                if(!activated && Math.abs(moveX) < 10 && moveY < -50 ){
                    activated = true;
                    showPlaylist();
                    return true;
                }

                break;

            // ACTION_POINTER_DOWN comes with two or more pointers, which the check above already
            // passes through, so in practice only ACTION_DOWN records the start.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                GLOBAL_TOUCH_POSITION_Y = (int)m.getY(0);
                GLOBAL_TOUCH_POSITION_X = (int)m.getX(0);
                break;
            default:
                activated = false;
                break;
        }
        // Reports the event as not consumed, even when super has already dispatched it.
        return false;
    }

    /**
     * The Player service reads the "command" extra from the intent, which carries the
     * music-service-command action.
     */
    private void sendCommand(String command){
        Intent i = new Intent(CurrentSongActivity.this, Player.class);
        i.setAction("com.android.music.musicservicecommand");
        i.putExtra("command", command);
        startService(i);
    }

}
