// Stand-in for Android-PullToRefresh's list (com.handmark.pulltorefresh.library.PullToRefreshListView),
// which no registry serves. A ListView whose first row (position 0, a header) is the loading row of
// PullToRefreshBase; it reports through OnLastItemVisibleListener when a scroll comes to rest with the
// last row in view.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	// Set from the base constructor through addLoadingLayout, so these fields take no initializers.
	private FrameLayout header;
	private LoadingLayout loading;
	private AbsListView.OnScrollListener onScrollListener;
	private OnLastItemVisibleListener onLastItemVisibleListener;
	private boolean lastItemVisible;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && onLastItemVisibleListener != null)
					onLastItemVisibleListener.onLastItemVisible();
				if (onScrollListener != null) onScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
				if (onScrollListener != null)
					onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		return list;
	}

	@Override
	protected void addLoadingLayout(LoadingLayout layout) {
		loading = layout;
		header = new FrameLayout(getContext());
		header.addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		getRefreshableView().addHeaderView(header, null, false);
	}

	@Override
	protected void setLoadingLayoutHeight(int height) {
		// A list measures a row of height 0 by its content, so a hidden row holds only a gone view.
		loading.setVisibility(height > 0 ? VISIBLE : GONE);
		// The list's own params are kept: fresh ones would lose the header's view type, and the list
		// would then recycle the header as a row.
		AbsListView.LayoutParams lp = header.getLayoutParams() instanceof AbsListView.LayoutParams
				? (AbsListView.LayoutParams) header.getLayoutParams()
				: new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
		lp.height = height > 0 ? height : AbsListView.LayoutParams.WRAP_CONTENT;
		header.setLayoutParams(lp);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		return list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		onScrollListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		onLastItemVisibleListener = listener;
	}
}
