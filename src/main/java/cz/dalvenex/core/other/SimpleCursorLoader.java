package cz.dalvenex.core.other;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Cursor loader for any query: subclasses give loadInBackground. It keeps the delivered cursor
 * and closes a cursor once it is replaced or the loader is reset.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
	private Cursor mCursor;
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	/** As CursorLoader does: fills the cursor here, and a change to its data loads it again. */
	@Override
	protected Cursor onLoadInBackground() {
		Cursor c = super.onLoadInBackground();
		if (c != null) {
			c.getCount();
			c.registerContentObserver(mObserver);
		}
		return c;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			close(cursor);
			return;
		}
		Cursor old = mCursor;
		mCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (old != cursor) {
			close(old);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		close(cursor);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		close(mCursor);
		mCursor = null;
	}

	private static void close(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}
}
