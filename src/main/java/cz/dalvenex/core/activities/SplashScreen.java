package cz.dalvenex.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import cz.dalvenex.core.R;
import cz.dalvenex.core.prefs.Preferences;

public class SplashScreen extends Activity{
	
	private static final int SPLASH_DISPLAY_TIME = 2000;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
            super.onCreate(icicle);

            setContentView(R.layout.splash);
            splashLayout = (RelativeLayout) findViewById(R.id.SplashLayout);

            mPrefs = Preferences.getInstance(this);
    }
    /**
     * A new Handler is made on each resume, after the former one's switch is removed; the tap
     * listener removes the same Runnable, so the switch runs once.
     */
    protected void onResume() {
            super.onResume();
            if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
            }
            mHandler = new Handler();
            final Runnable r = new Runnable() {
                    public void run() {
                            switchToApp();
                    }
            };
            mHandler.postDelayed(r, SPLASH_DISPLAY_TIME);
            splashLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            //cancel the handler.
                            mHandler.removeCallbacks(r);
                            //skip the splash screen.
                            switchToApp();
                    }
            });
    }
    //Switch from the splash screen to the home screen or the tutorial and finish this activity.
    private void switchToApp() {
    	Intent i;
    	// Until "tutorial_end" is set, the tutorial opens instead of home.
    	if(mPrefs.getBoolean("tutorial_end")){
    		i = new Intent(getApplicationContext(), HomeScreen.class);
    	} else {
    		i = new Intent(getApplicationContext(), TutorialActivity.class);
    	}
   		// Starts a fresh task, so Back cannot return to the splash.
   		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(i);
    	finish();
		// Called after finish so the fade applies to this exit.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private Handler mHandler;
    private RelativeLayout splashLayout;
    private Preferences mPrefs;
}
