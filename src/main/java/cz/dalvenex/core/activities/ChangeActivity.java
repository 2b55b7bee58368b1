/*
 * Runs a picker screen for a game session that shows either a song list or a game list, depending
 * on an int extra, and reports the outcome to whoever started it. onCreate picks the fragment, and
 * onResume fades the background to the current song's cover. The close button and back both finish
 * with RESULT_CANCELED. The public resultOk variants finish with RESULT_FIRST_USER, one of them
 * adding a "song_id" extra. GameActivity starts this screen with request code 1 and restarts
 * itself only on RESULT_FIRST_USER.
 */
package cz.dalvenex.core.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cz.dalvenex.core.R;
import cz.dalvenex.core.fragments.AbstractFragment;
import cz.dalvenex.core.fragments.GamesFragment;
import cz.dalvenex.core.fragments.PlaylistGameFragment;
import cz.dalvenex.core.image.CustomImageLoadingListener;
import cz.dalvenex.core.music.Queue;
import cz.dalvenex.core.other.Utils;

public class ChangeActivity extends FragmentActivity {

    /**
     * Keys and values for the extra that selects the screen: the caller puts `game` or `song`
     * under the `change` key.
     */
    public static class CHANGEABLES {
        public static final String change = "changeables";
        public static final int game = 1;
        public static final int song  = 2;
    }

    private Button mCloseButton;

    private RelativeLayout bg;
    private int width, height;


    /**
     * Built during field initialization, before onCreate assigns width and height, so both are
     * passed as 0 here.
     */
    private CustomImageLoadingListener imageListener = new CustomImageLoadingListener(this,width,height){
        @Override
        public void changeBg(String imageUri,Bitmap b) {

            // A null bitmap leaves the current background as it is.
            if (b != null){

                Drawable d = new BitmapDrawable(b);
                Drawable img = bg.getBackground();
                // Cross-fades from the existing background (layer 0) to the cover (layer 1) over
                // 400 ms.
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{img,d});
                transition.setCrossFadeEnabled(true);
                // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                // the deprecated setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    bg.setBackgroundDrawable(transition);
                } else {
                    bg.setBackground(transition);
                }
                transition.startTransition(400);
                img.setCallback(null);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change);

        bg = (RelativeLayout) findViewById(R.id.bg);

        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();


        mCloseButton = (Button) findViewById(R.id.close_button);

        AbstractFragment ag;

        // A missing extra defaults to the game list. Any value other than CHANGEABLES.song also
        // shows the game list.
        switch (getIntent().getIntExtra(CHANGEABLES.change, CHANGEABLES.game)){
            case CHANGEABLES.song:
                ag = PlaylistGameFragment.newInstance();
                break;
            default:
                ag = GamesFragment.newInstance(false);
        }

        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.changeFragment, ag);
        // onBackPressed is overridden to finish the activity, so back never pops this entry.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so the background follows whatever song the queue holds when
        // the screen returns to the front.
        imageListener.loadFromCache(Queue.getInstance().getCurrentSong().coverId);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // RESULT_CANCELED makes GameActivity.onActivityResult keep the running game.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

    }

    /**
     * Returns a pick with no extra; GameActivity then restarts with its current song.
     */
    public void resultOk(){
        Utils.log(getClass(), "ok result");
        Intent returnIntent = new Intent();
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    /**
     * The id reaches GameActivity.onActivityResult, which starts the new game with this song.
     */
    public void resultOk(int songId){
        Utils.log(getClass(), "ok result");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("song_id", songId);
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }
}
