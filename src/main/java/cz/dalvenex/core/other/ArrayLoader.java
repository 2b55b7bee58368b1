package cz.dalvenex.core.other;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Loads a list in the background: subclasses give loadInBackground. The last list is kept and
 * delivered again on restart.
 */
public abstract class ArrayLoader<T> extends AsyncTaskLoader<ArrayList<T>> {
	private ArrayList<T> mData;

	public ArrayLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(ArrayList<T> data) {
		if (isReset()) {
			return;
		}
		mData = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mData = null;
	}
}
