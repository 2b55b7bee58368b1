/*
 * Renders one page of the tutorial, chosen by the integer stored under SCREEN by newInstance.
 * Values 1 to 3 pick tutorial_1 to tutorial_3, and any other value, including the 0 a missing key
 * yields, picks tutorial_0. Only page 0 and page 3 look up a button. onResume wires whichever one
 * was found and onPause removes its listener again.
 */
package cz.dalvenex.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.activities.TutorialActivity;
import cz.dalvenex.core.prefs.Preferences;

public class TutorialFragment extends Fragment{

	/**
	 * At most one of these is set for a given page, which is how onResume knows which action to
	 * install.
	 */
	private Button mStartApp,mShowTut;
	
	private static final String SCREEN = "screen";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = null;
		
		switch(getArguments().getInt(SCREEN)){
		case 1:		
			rootView = (ViewGroup)inflater.inflate(R.layout.tutorial_1, container, false);
			break;
		case 2:
			rootView = (ViewGroup)inflater.inflate(R.layout.tutorial_2, container, false);
			break;
		case 3:
			rootView = (ViewGroup)inflater.inflate(R.layout.tutorial_3, container, false);
			mStartApp = (Button)rootView.findViewById(R.id.start_app_button);
			break;
		default:
			rootView = (ViewGroup)inflater.inflate(R.layout.tutorial_0, container, false);
			mShowTut = (Button)rootView.findViewById(R.id.show_tutorial_button);
			break;
		}			
					
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(mShowTut != null){
			// The host must be a TutorialActivity, since this listener casts getActivity to call
			// nextPage.
			mShowTut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TutorialActivity)getActivity()).nextPage();
				}
			});
		}
		
		if(mStartApp != null){
			mStartApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Completion is recorded under "tutorial_end" before the tutorial is left.
					Preferences.getInstance(getActivity()).putBoolean("tutorial_end", true);
					Intent i = new Intent(getActivity(), HomeScreen.class);
	    	        // CLEAR_TASK together with NEW_TASK makes HomeScreen the root of a fresh task
	    	        // and drops the tutorial activity from the back stack.
	    	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        getActivity().finish();
	    			getActivity().startActivity(i);
	    			//apply fade in fade out for smooth transition
	    			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(mShowTut != null){
			mShowTut.setOnClickListener(null);
		}
		if(mStartApp != null){
			mStartApp.setOnClickListener(null);
		}
	}
	
	/**
	 * position is stored as given, so values outside 1 to 3 show tutorial_0.
	 */
	public static Fragment newInstance(int position){
		TutorialFragment tf = new TutorialFragment();
		Bundle b = new Bundle();
		b.putInt(SCREEN, position);
		tf.setArguments(b);
		return tf;
	}
}
