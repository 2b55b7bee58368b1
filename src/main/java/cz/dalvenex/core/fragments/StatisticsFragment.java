/*
 * Shows play statistics as a column of cards. The first is a general card read from preference
 * keys without a suffix. After it comes one card for each enabled entry of GamesList.games, read
 * from the same keys with the game id appended. All values are read from Preferences when the view
 * is created, and newInstance hands out one shared instance kept in a static field.
 */
package cz.dalvenex.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalvenex.core.R;
import cz.dalvenex.core.games.GamesList;
import cz.dalvenex.core.games.GamesObject;
import cz.dalvenex.core.other.Utils;
import cz.dalvenex.core.prefs.Preferences;

public class StatisticsFragment extends AbstractFragment{

	/**
	 * Created by the first newInstance call and returned by every later one.
	 */
	private static StatisticsFragment sInstance = null;
	
	private LinearLayout layoutContainer;
	private View general;
	private Preferences mPrefs;
	private ViewHolder generalGroup;
	
	public static AbstractFragment newInstance(){
		if(sInstance == null) sInstance = new StatisticsFragment();
		return sInstance;
	}
	
	public StatisticsFragment() {
		mPrefs = Preferences.getInstance(getActivity());
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each onCreateView inflates a new root and container, so cards are not added twice when
		// the view is rebuilt.
		View view = inflater.inflate(R.layout.fragment_statistics, container, false);
		layoutContainer = (LinearLayout) view.findViewById(R.id.statistics_content);
		
		// Cards are inflated without a parent and added to layoutContainer once they are filled.
		general = inflater.inflate(R.layout.statistics_item, null, false);
		
		generalGroup = new ViewHolder();
		generalGroup.mTitle = (TextView)general.findViewById(R.id.statistics_title);
		generalGroup.mBestScore = (TextView)general.findViewById(R.id.best_score);
		generalGroup.mScore = (TextView)general.findViewById(R.id.score);
		generalGroup.mSongsPlayed = (TextView)general.findViewById(R.id.song_played);
		generalGroup.mTimePlayed = (TextView)general.findViewById(R.id.total_time);
		
		generalGroup.mTitle.setText(R.string.general);
		// Best score, score and songs played are shown as plain decimal numbers, while time_played
		// is passed to formatTimeFromMillis as milliseconds.
		generalGroup.mBestScore.setText(String.valueOf(mPrefs.getInt("best_score")));
		generalGroup.mScore.setText(String.valueOf(mPrefs.getInt("score")));
		generalGroup.mSongsPlayed.setText(String.valueOf(mPrefs.getInt("songs_played")));
		generalGroup.mTimePlayed.setText(Utils.formatTimeFromMillis(mPrefs.getInt("time_played"), true));
		
		layoutContainer.addView(general);
		
		// Cards follow the order of GamesList.games, and disabled games get no card.
		for(GamesObject go : GamesList.games){
			
			if(go.enabled){				
			
				ViewHolder vh = new ViewHolder();
				View item = inflater.inflate(R.layout.statistics_item, null, false);
				vh.mTitle = (TextView) item.findViewById(R.id.statistics_title);
				vh.mBestScore = (TextView) item.findViewById(R.id.best_score);
				vh.mScore = (TextView) item.findViewById(R.id.score);
				vh.mTimePlayed = (TextView) item.findViewById(R.id.total_time);
				vh.mSongsPlayed = (TextView) item.findViewById(R.id.song_played);
				
				vh.mTitle.setText(go.name);
				// Per-game keys are the general key plus an underscore and the id, so id 2 reads
				// "best_score_2".
				vh.mBestScore.setText(String.valueOf(mPrefs.getInt("best_score_" + go.id)));
				vh.mScore.setText(String.valueOf(mPrefs.getInt("score_" + go.id)));
				vh.mSongsPlayed.setText(String.valueOf(mPrefs.getInt("songs_played_" + go.id)));
				vh.mTimePlayed.setText(Utils.formatTimeFromMillis(mPrefs.getInt("time_played_" + go.id), true));
				
				layoutContainer.addView(item);
				
			}
		
		}
		
		return view;
	}
	
	/**
	 * Groups one card's text views while it is filled; per-game holders are dropped once their
	 * card is populated, and only the general card's holder is kept in a field.
	 */
	private static class ViewHolder{
		
		TextView mBestScore,mScore,mTimePlayed,mSongsPlayed,mTitle;
		
	}
	
}
