/*
 * Lets the player pick one of two games, FLOW or ANACONDA, and stores the choice under
 * "selected_game" in Preferences. onResume reads the preview flag from the arguments, marks the
 * stored game's button as selected and attaches click handlers, which onPause removes again. A
 * click stores the new choice and updates both buttons. With preview on it then starts
 * GameActivity, and with preview off it reports back through the hosting ChangeActivity.
 */
package cz.dalvenex.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.ChangeActivity;
import cz.dalvenex.core.activities.GameActivity;
import cz.dalvenex.core.games.GamesList;
import cz.dalvenex.core.prefs.Preferences;

/**
 * Fragment showing games available for player.
 * 
 */
@SuppressWarnings("javadoc")
public class GamesFragment extends AbstractFragment {

	private static GamesFragment sInstance;

	private View view = null;

	private Button flowSelected, anacondaSelected;

	private Preferences mPrefs = Preferences.getInstance(getActivity());

	private boolean mPreview;

	private static final String PREVIEW = "preview";

	public GamesFragment() {
	}

	/**
	 * Defaults to preview mode, in which picking a game launches it.
	 */
	public static AbstractFragment newInstance() {
		return newInstance(true);
	}

	/**
	 * Returns the shared instance, or a new one while that is added to a screen (the games screen
	 * under a game that opens the picker). On reuse, only the preview flag in its existing
	 * arguments is overwritten, so the most recent caller's value wins.
	 */
	public static AbstractFragment newInstance(boolean preview) {
		if (sInstance == null || sInstance.isAdded()) {
			sInstance = new GamesFragment();
			Bundle b = new Bundle();
			b.putBoolean(PREVIEW, preview);
			sInstance.setArguments(b);
		} else {
			sInstance.getArguments().putBoolean(PREVIEW, preview);
		}
		return sInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_games, container, false);
		flowSelected = (Button) view.findViewById(R.id.selected_button);
		anacondaSelected = (Button) view
				.findViewById(R.id.selected_anaconda_button);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read here rather than in onCreate because newInstance may overwrite the flag in a reused
		// instance's arguments; a missing flag counts as preview.
		mPreview = getArguments().getBoolean(PREVIEW, true);
		// Any stored value other than ANACONDA marks the first game as selected.
		if (mPrefs.getInt("selected_game") == GamesList.Games.ANACONDA) {
			anacondaSelected.setText(R.string.selected);
			anacondaSelected.setSelected(true);
			flowSelected.setSelected(false);
			flowSelected.setText(R.string.select);
		} else {
			flowSelected.setText(R.string.selected);
			anacondaSelected.setSelected(false);
			flowSelected.setSelected(true);
			anacondaSelected.setText(R.string.select);
		}
		flowSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPrefs.putInt("selected_game", GamesList.Games.FLOW);
				flowSelected.setText(R.string.selected);
				anacondaSelected.setText(R.string.select);
				anacondaSelected.setSelected(false);
				flowSelected.setSelected(true);
				// Without preview the host must be a ChangeActivity for this cast to work, and
				// resultOk hands the choice back instead of starting a game.
				if (!mPreview) {
					((ChangeActivity) getActivity()).resultOk();
				} else {
					Intent i = new Intent(getActivity(), GameActivity.class);
					startActivity(i);
				}
			}
		});
		anacondaSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPrefs.putInt("selected_game", GamesList.Games.ANACONDA);
				flowSelected.setText(R.string.select);
				anacondaSelected.setText(R.string.selected);
				anacondaSelected.setSelected(true);
				flowSelected.setSelected(false);
				// Same branch as the FLOW handler, taken after ANACONDA has been stored.
				if (!mPreview) {
					((ChangeActivity) getActivity()).resultOk();
				} else {
					Intent i = new Intent(getActivity(), GameActivity.class);
					startActivity(i);
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are dropped while paused and attached afresh in onResume, so clicks only act
		// while the fragment is resumed.
		flowSelected.setOnClickListener(null);
		anacondaSelected.setOnClickListener(null);
	}

}
