/*
 * Gives fragments shared navigation and playback helpers. Navigation funnels into switchFragment,
 * which swaps content inside a HomeScreen host or, from any other activity, restarts HomeScreen
 * with the target screen and bundle as extras. Playback requests go to the Player service as
 * command intents.
 */
package cz.dalvenex.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.activities.HomeScreen.Frame;
import cz.dalvenex.core.activities.SlidingFragmentActivity;
import cz.dalvenex.core.services.Player;

public abstract class AbstractFragment extends Fragment {

    protected void gotoFragment(Frame code){
        switchFragment(code, null);
    }

    protected void gotoFragment(Frame code, Bundle b){
        switchFragment(code, b);
    }

    /**
     * Packs the playlist id, extra id and name under the same keys BottomPanel puts in its song
     * bundle.
     */
    protected void goToPlaylist(int playlistId, String name, int extra){
        Bundle b = new Bundle();
        b.putInt("playlist_id", playlistId);
        b.putInt("extra_id", extra);
        b.putString("name", name);
        switchFragment(Frame.playlist, b);
    }

    protected void goToPlaylist(int playlistId, String name){
        goToPlaylist(playlistId, name, 0);
    }

    protected void goToCategory(int tabPos){
        Bundle b = new Bundle();
        b.putInt("tab", tabPos);
        switchFragment(Frame.home, b);
    }

    /**
     * Outside HomeScreen, CLEAR_TASK with NEW_TASK makes the new HomeScreen the only activity in a
     * fresh task. The current activity is finished before the start, and the fade pair replaces
     * the default animation.
     */
    private void switchFragment(Frame code, Bundle b){
        if(getActivity() instanceof HomeScreen){
            ((HomeScreen)getActivity()).changeFragment(code, b);
        }else{
            Intent intent = new Intent(getActivity(), HomeScreen.class);
            intent.putExtra("screen",code);
            intent.putExtra("bundle",b);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().finish();
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }



    /**
     * categoryId travels under the extra_id key, the same key goToPlaylist uses for its extra
     * value.
     */
    protected void startPlaying(int playlistId, int songId, int categoryId){
        Intent intent = new Intent(getActivity().getBaseContext(), Player.class);
        intent.setAction("com.android.music.musicservicecommand");
        intent.putExtra("playlist_id", playlistId);
        intent.putExtra("song_id", songId);
        intent.putExtra("extra_id", categoryId);
        intent.putExtra("command", "play");
        getActivity().startService(intent);
    }



    /**
     * Throws ClassCastException if the host is not a SlidingFragmentActivity; the same holds for
     * the two helpers below.
     */
    protected void showMenu(){
        ((SlidingFragmentActivity)getActivity()).slidingMenu.showMenu();
    }

    protected void showSecondaryMenu(){
        ((SlidingFragmentActivity)getActivity()).slidingMenu.showSecondaryMenu();
    }


    protected void recycleRightMenu(){
        ((SlidingFragmentActivity)getActivity()).reloadRightMenu();
    }


}
