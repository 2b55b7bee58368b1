package cz.dalvenex.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import cz.dalvenex.core.activities.SlidingFragmentActivity;
import cz.dalvenex.core.menu.Section;
import cz.dalvenex.core.menu.SectionListAdapter;

import java.util.ArrayList;

/**
 * Base of the sliding menus: shows the sections of createMenu in the expandable list of
 * getLayout, with every group expanded, and passes child clicks to onChildClick.
 */
public abstract class SlidingAbstractMenuFragment extends AbstractFragment implements ExpandableListView.OnChildClickListener {

	protected abstract int getLayout();

	protected abstract int getSectionList();

	protected abstract ArrayList<Section> createMenu();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayout(), container, false);
		ExpandableListView list = (ExpandableListView) view.findViewById(getSectionList());
		ArrayList<Section> sections = createMenu();
		list.setAdapter(new SectionListAdapter(getActivity(), sections));
		for (int i = 0; i < sections.size(); i++) {
			list.expandGroup(i);
		}
		list.setOnChildClickListener(this);
		return view;
	}

	/**
	 * Closes the sliding menu and shows the content again.
	 */
	protected void hideMenu() {
		((SlidingFragmentActivity) getActivity()).slidingMenu.showContent();
	}
}
