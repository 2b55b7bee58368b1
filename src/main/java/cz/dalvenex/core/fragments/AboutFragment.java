/*
 * Inflates a single TextView and fills it with the application's label followed by its version
 * name, both read through the package manager.
 */
package cz.dalvenex.core.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dalvenex.core.R;

/**
 * Shows the application's name and version.
 */
public class AboutFragment extends AbstractFragment {

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = (TextView) inflater.inflate(R.layout.fragment_about, container, false);
		PackageManager pm = getActivity().getPackageManager();
		try {
			// Flags 0 ask for the basic package info only, which carries versionName and
			// applicationInfo.
			PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
			view.setText(info.applicationInfo.loadLabel(pm) + " " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package can't be found, the label is shown alone, with no version
			// after it.
			view.setText(getActivity().getApplicationInfo().loadLabel(pm));
		}
		return view;
	}
}
