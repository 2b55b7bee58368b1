package cz.dalvenex.core.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dalvenex.core.R;
import cz.dalvenex.core.activities.SlidingFragmentActivity;

/**
 * Home screen with the category tabs as child fragments. Tab positions match
 * SlidingLeftMenuFragment.Items: 0 playlists, 1 artists, 2 albums, 3 genres. Like the tabs it is
 * kept as one instance, which AbstractTabFragment.onDetach lets reattach with a new child manager.
 */
public class HomeFragment extends AbstractTabFragment {

	private static final int[] TITLES = {R.string.lPlaylists, R.string.artists, R.string.albums, R.string.genres};

	private static HomeFragment sInstance;

	private int mTab = 0;
	private ViewPager mPager;

	public static HomeFragment newInstance() {
		if (sInstance == null) {
			sInstance = new HomeFragment();
		}
		return sInstance;
	}

	/**
	 * May be called before the view exists; the tab is then shown once the view is made.
	 */
	public void selectTab(int tab) {
		mTab = tab;
		if (getView() != null) {
			mPager.setCurrentItem(tab);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pager's own state saving is off in the layout, so mTab decides the shown tab.
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		view.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) getActivity()).showLeftMenu();
			}
		});
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case SlidingLeftMenuFragment.Items.playlists:
						return HomePlaylistFragment.newInstance();
					case SlidingLeftMenuFragment.Items.artists:
						return HomeArtistsFragment.newInstance();
					case SlidingLeftMenuFragment.Items.albums:
						return HomeAlbumsFragment.newInstance();
					default:
						return HomeGenresFragment.newInstance();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getText(TITLES[position]);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTab = position;
			}
		});
		mPager.setCurrentItem(mTab);
		return view;
	}
}
