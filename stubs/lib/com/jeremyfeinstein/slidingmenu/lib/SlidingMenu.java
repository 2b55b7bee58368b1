package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (no registry serves it), written from its callers. It takes
 * the activity's content view, keeps the menus behind it and shows one by shifting the content aside,
 * at once and without animation. A swipe from an edge opens that side's menu; a touch on the shifted
 * content closes it. Shadow, fade and touch mode settings are only stored.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0, LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener { void onOpen(); }
	public interface OnOpenedListener { void onOpened(); }
	public interface OnClosedListener { void onClosed(); }

	private View content, menu, secondary;
	/** 0 content, 1 menu, 2 secondary menu. */
	private int state = 0;
	private int mode, touchAbove, touchBehind, shadowWidth, shadow, secondaryShadow, offset;
	private float fade, downX = -1;
	private OnOpenListener openListener, secondaryOpenListener;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) { this.mode = mode; }
	public void setTouchModeAbove(int i) { touchAbove = i; }
	public void setTouchModeBehind(int i) { touchBehind = i; }
	public void setShadowWidthRes(int res) { shadowWidth = getResources().getDimensionPixelSize(res); }
	public void setShadowDrawable(int res) { shadow = res; }
	public void setSecondaryShadowDrawable(int res) { secondaryShadow = res; }
	public void setBehindOffsetRes(int res) { offset = getResources().getDimensionPixelSize(res); }
	public void setFadeDegree(float f) { fade = f; }
	public void setOnOpenListener(OnOpenListener l) { openListener = l; }
	public void setSecondaryOnOpenListner(OnOpenListener l) { secondaryOpenListener = l; }
	public void setOnOpenedListener(OnOpenedListener l) { openedListener = l; }
	public void setOnClosedListener(OnClosedListener l) { closedListener = l; }

	public void setMenu(int layout) {
		menu = addMenu(layout, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layout) {
		secondary = addMenu(layout, Gravity.RIGHT);
	}

	/** Inflates a menu behind the content, leaving the behind offset of the content in view. */
	private View addMenu(int layout, int gravity) {
		View v = LayoutInflater.from(getContext()).inflate(layout, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		if (gravity == Gravity.LEFT) lp.rightMargin = offset; else lp.leftMargin = offset;
		v.setVisibility(INVISIBLE);
		addView(v, 0, lp);
		return v;
	}

	/** Moves the activity's content view into this menu and puts the menu in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content);
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() { return state == 1; }
	public boolean isSecondaryMenuShowing() { return state == 2; }

	public void showMenu() {
		show(1, openListener);
	}

	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT) show(2, secondaryOpenListener);
	}

	public void showContent() {
		if (state == 0) return;
		state = 0;
		update();
		if (closedListener != null) closedListener.onClosed();
	}

	public void toggle() {
		if (state == 0) showMenu(); else showContent();
	}

	private void show(int side, OnOpenListener open) {
		if (state == side) return;
		if (open != null) open.onOpen();
		state = side;
		update();
		if (openedListener != null) openedListener.onOpened();
	}

	private void update() {
		if (content == null) return;
		int shift = getWidth() - offset;
		content.setTranslationX(state == 1 ? shift : state == 2 ? -shift : 0);
		if (menu != null) menu.setVisibility(state == 1 ? VISIBLE : INVISIBLE);
		if (secondary != null) secondary.setVisibility(state == 2 ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX(), edge = 48 * getResources().getDisplayMetrics().density;
		if (content == null) return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float onContent = x - content.getTranslationX();
			if (state != 0 && onContent >= 0 && onContent < getWidth()) {
				showContent();
				return true;
			}
			downX = state == 0 && (x < edge || x > getWidth() - edge) ? x : -1;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && downX >= 0 && Math.abs(x - downX) > edge) {
			if (downX < edge && x > downX) showMenu();
			else if (downX >= edge && x < downX) showSecondaryMenu();
			downX = -1;
			return state != 0;
		}
		return false;
	}
}
