/*
 * Shows the tutorial as a four-page swipeable pager whose pages TutorialFragment builds from their
 * index, and lets a page advance the pager with nextPage.
 */
package cz.dalvenex.core.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cz.dalvenex.core.R;
import cz.dalvenex.core.fragments.TutorialFragment;

/**
 * Shows the four tutorial pages in a pager; the last page starts HomeScreen.
 */
public class TutorialActivity extends FragmentActivity {

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return TutorialFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				// A fixed count, so getItem only ever receives positions 0 to 3.
				return 4;
			}
		});
	}

	public void nextPage() {
		// ViewPager clamps the index to its last page, so on page 3 this call leaves the pager
		// where it is.
		mPager.setCurrentItem(mPager.getCurrentItem() + 1);
	}
}
