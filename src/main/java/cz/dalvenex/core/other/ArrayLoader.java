package cz.dalvenex.core.other;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Loads a list in the background: subclasses give loadInBackground. The last list is kept and
 * delivered again on restart.
 */
public abstract class ArrayLoader<T> extends AsyncTaskLoader<ArrayList<T>> {
	private ArrayList<T> mData;
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	/** The lists come from the media library: a change there loads them again. */
	public ArrayLoader(Context context) {
		super(context);
		getContext().getContentResolver().registerContentObserver(Uri.parse("content://media"), true, mObserver);
	}

	/** A copy: the LoaderManager hands on no list it had before, and AudioProvider refills one list. */
	@Override
	protected ArrayList<T> onLoadInBackground() {
		return new ArrayList<T>(super.onLoadInBackground());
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
		getContext().getContentResolver().unregisterContentObserver(mObserver);
	}
}
