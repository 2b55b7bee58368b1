/*
 * Builds a vertical view of the evolution levels. For each entry of Evolution.levels it inflates a
 * text row with the level's points. The level's own drawable shows above the row once the stored
 * score reaches those points, and a placeholder drawable shows otherwise. A separator view goes
 * between rows, and the list is filled on each onCreateView.
 */
package cz.dalvenex.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalvenex.core.R;
import cz.dalvenex.core.evolution.Evolution;
import cz.dalvenex.core.prefs.Preferences;

/**
 * Fragment for evolution section.
 * 
 */
public class EvolutionFragment extends AbstractFragment {

	private static EvolutionFragment sInstance;

	private LinearLayout evolutionContent;

	private Preferences mPrefs = Preferences.getInstance(getActivity());

	public EvolutionFragment() {
	}

	public static EvolutionFragment newInstance() {
		if (sInstance == null) {
			sInstance = new EvolutionFragment();
		}
		return sInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_evolution, container,
				false);
		// Rows are appended to this container each time the view is created.
		evolutionContent = (LinearLayout) view
				.findViewById(R.id.evolution_content);
		setEvolutionChain(inflater);
		return view;
	}

	private void setEvolutionChain(LayoutInflater inflater) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 20);
		LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		stepParams.setMargins(0, 0, 0, 40);
		int score = mPrefs.getInt("score");
		int size = Evolution.levels.size();
		// i counts the rows added so far, and comparing it with size skips the separator after the
		// last level, so three levels give three rows and two separators.
		int i = 0;
		for (Evolution.Level l : Evolution.levels) {
			i++;
			TextView tv = (TextView) inflater.inflate(R.layout.evolution_level,
					null);
			tv.setText(String.valueOf(l.points));
			// A level counts as reached when its points are at most the score: with a score of
			// 150, levels at 100 and 150 show their drawables and a level at 200 shows the
			// placeholder.
			tv.setCompoundDrawablesWithIntrinsicBounds(
					0,
					(l.points <= score) ? l.drawable
							: R.drawable.ev_unknown, 0, 0);
			evolutionContent.addView(tv, params);
			if (i != size) {
				View delim = inflater.inflate(R.layout.evolution_step, null);
				evolutionContent.addView(delim, stepParams);
			}
		}
	}

}
