// Stand-in for Android-PullToRefresh's base view (com.handmark.pulltorefresh.library.PullToRefreshBase),
// which no registry serves. It wraps one scrolling view: pulled down while that view is at its top,
// it shows a loading row that grows with the pull; released past the trigger height, it stays in the
// refreshing state and reports it through OnRefreshListener until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** The row that shows the pull and refresh state, with the last-updated label under it. */
	public static class LoadingLayout extends TextView {
		private CharSequence state = "";
		private CharSequence lastUpdated;

		public LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
		}

		void setState(CharSequence state) {
			this.state = state;
			setText(lastUpdated == null ? state : state + "\n" + lastUpdated);
		}

		public void setLastUpdatedLabel(CharSequence label) {
			lastUpdated = label;
			setState(state);
		}
	}

	private static final String PULL = "Pull to refresh";
	private static final String RELEASE = "Release to refresh";
	private static final String REFRESHING = "Loading...";

	private final T refreshableView;
	private final LoadingLayout loadingLayout;
	private final int touchSlop;
	private final int triggerHeight;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private boolean dragging;
	private float downY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		triggerHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
		loadingLayout = new LoadingLayout(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addLoadingLayout(loadingLayout);
		showHeader(0, PULL);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Puts the loading row where the wrapped view shows it. */
	protected abstract void addLoadingLayout(LoadingLayout layout);

	/** Sets the loading row's height, 0 when hidden. */
	protected abstract void setLoadingLayoutHeight(int height);

	/** True when the wrapped view is scrolled to its top, so a pull down starts a refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public LoadingLayout getLoadingLayoutProxy() {
		return loadingLayout;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/** true shows the refreshing state without calling the listener; false ends it. */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if (refreshing) showHeader(triggerHeight, REFRESHING);
		else showHeader(0, PULL);
	}

	public void onRefreshComplete() {
		setRefreshing(false);
	}

	private void showHeader(int height, CharSequence state) {
		loadingLayout.setState(state);
		setLoadingLayoutHeight(height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && ev.getY() - downY > touchSlop && isReadyForPull()) dragging = true;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) return false;
		int pulled = Math.max(0, (int) ((ev.getY() - downY) / 2));
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(pulled, pulled >= triggerHeight ? RELEASE : PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (pulled >= triggerHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setRefreshing(true);
				if (onRefreshListener != null) onRefreshListener.onRefresh(this);
			} else {
				showHeader(0, PULL);
			}
			return true;
		}
		return true;
	}
}
