/*
 * Builds the left sliding menu and maps taps on its entries to screens of the home activity.
 * createMenu returns three sections of labelled, icon-bearing items, and the parent class uses the
 * layout and list id given here. onChildClick picks a handler from the group position, then the
 * handler picks a screen from the item id. When a handler reports the tap as handled, the menu is
 * hidden.
 */
package cz.dalvenex.core.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.HomeScreen;
import cz.dalvenex.core.menu.Section;
import cz.dalvenex.core.other.Utils;

import java.util.ArrayList;

public class SlidingLeftMenuFragment extends SlidingAbstractMenuFragment{

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected int getLayout() {
		return R.layout.sliding_menu_left_fragment;
	}

	@Override
	protected int getSectionList() {
		return R.id.sliding_left_menu_list;
	}

	@Override
	protected ArrayList<Section> createMenu() {
		ArrayList<Section> sectionList = new ArrayList<Section>(); //sections of the menu
		
		// onChildClick finds the section by its group position using the Section.Sections
		// constants, so the order of these adds has to match those constants.
		sectionList.add(createGeneralMenu());
		sectionList.add(createCategories());
		sectionList.add(createAditionalMenu());
		
		return sectionList;
	}
	
	protected Section createGeneralMenu(){
		Section sec = new Section(getResources().getText(R.string.general).toString(), false, false);
		// The first argument is the item id that onChildClick later receives and matches against
		// Items.
		sec.addSectionItem(Items.search, getResources().getText(R.string.search).toString(), R.drawable.search_menu);
		sec.addSectionItem(Items.home, getResources().getText(R.string.home).toString(), R.drawable.home);
		sec.addSectionItem(Items.games, getResources().getText(R.string.games).toString(), R.drawable.games);
		sec.addSectionItem(Items.statistics, getResources().getText(R.string.statistics).toString(), R.drawable.statistics);
		sec.addSectionItem(Items.evolution, getResources().getText(R.string.evolution).toString(), R.drawable.evolution_menu);
		return sec;
	}
	
	protected Section createCategories(){
		Section sec = new Section(getResources().getText(R.string.categories).toString());
		sec.addSectionItem(Items.playlists, getResources().getText(R.string.lPlaylists).toString(), R.drawable.playlists_menu);
		sec.addSectionItem(Items.artists, getResources().getText(R.string.artists).toString(), R.drawable.artists_menu);
		sec.addSectionItem(Items.albums, getResources().getText(R.string.albums).toString(), R.drawable.albums_menu);
		sec.addSectionItem(Items.genres, getResources().getText(R.string.genres).toString(), R.drawable.genres_menu);
		return sec;
	}
	
	private Section createAditionalMenu(){
		Section sec = new Section("additional", false, true);
		sec.addSectionItem(Items.about, getResources().getText(R.string.about).toString(), R.drawable.about_menu);
		return sec;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Stays false for unknown group positions, so the menu stays open and the tap is reported
		// as not handled.
		boolean ret = false;
		switch(groupPosition){
			case Section.Sections.GENERAL:
				ret = handleGeneral((int) id);
				break;
			case Section.Sections.CATEGORIES:
				goToCategory((int) id);
				// Category taps always count as handled, whatever goToCategory does with the id.
				ret = true;
				break;
			case Section.Sections.ADDITIONAL:
				ret = handleAdditional((int) id);
				break;
			default:
				break;			
		}
		// Hiding the menu only after a handled tap keeps it open for taps that did nothing.
		if(ret){
			//some of the handlers handled the action
			hideMenu();
		}
		return ret;
	}
	
	private boolean handleGeneral(int id) {
		// No default case: an id matching none of these cases changes no screen but still returns
		// true and closes the menu.
		switch(id){
			case Items.home:
				gotoFragment(HomeScreen.Frame.home);
				break;
			case Items.search:
				gotoFragment(HomeScreen.Frame.search);
				break;
			case Items.games:
				Utils.log(getClass(), "going to games");
				gotoFragment(HomeScreen.Frame.games);
				break;
			case Items.statistics:
				Utils.log(getClass(), "going to stats");
				gotoFragment(HomeScreen.Frame.statistics);
				break;
			case Items.evolution:
				gotoFragment(HomeScreen.Frame.evolution);
				break;
		}
		return true;
	}

	private boolean handleAdditional(int id) {
		boolean handled = false;
		// Only the about item is handled; any other id returns false and the menu stays open.
		switch(id){
			case Items.about:
				gotoFragment(HomeScreen.Frame.about);
				handled = true;
				break;
		}
		return handled;
	}
	
	/**
	 * Ids only need to differ within one section, since each handler only sees ids of its own
	 * section; for example home (2) and albums (2) sit in different sections and do not clash.
	 */
	public static class Items{
		public static final int playlists = 0;
		public static final int artists = 1;
		public static final int albums = 2;
		public static final int genres = 3;
		public static final int about = 1;
		public static final int accounts = 1;
		public static final int settings = 6;
		public static final int games = 4;
		public static final int statistics = 5;
		public static final int evolution = 7;
		public static final int search = 3;
		public static final int home = 2;
	}
}
