/*
 * Wraps a scrolling child in a vertical layout under a zero-height header. A downward drag that
 * starts with the child at its top makes the header grow with the finger. onInterceptTouchEvent
 * decides when to take over the gesture, and onTouchEvent resizes the header and picks its text. A
 * release past the threshold goes through setRefreshing(), which holds the header open until
 * onRefreshComplete(). Subclasses supply the child and the at-top test.
 */
package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * A scrolling view (list, grid, scroll view) that reloads when pulled down from its top: a
 * header grows while pulling, shows "release to refresh" past a threshold, and on release calls
 * the refresh listener and shows "refreshing" until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The texts of the header. */
	public interface ILoadingLayout {
		void setLastUpdatedLabel(CharSequence label);
	}

	/**
	 * The header grows at half the distance the finger travels.
	 */
	private static final float FRICTION = 2f;

	private final T refreshableView;
	private final LinearLayout header;
	private final TextView headerText;
	private final TextView headerSubText;
	private final int touchSlop;
	/**
	 * The header height in pixels that arms a refresh: 60 dp, for example 120 px at density 2,
	 * which takes a 240 px drag because of FRICTION.
	 */
	private final int threshold;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;
	private boolean refreshing;
	private boolean dragging;
	private float startY;
	/**
	 * The header height from the current drag; it is reset to 0 on release.
	 */
	private int pulled;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = Math.round(60 * getResources().getDisplayMetrics().density);

		header = new LinearLayout(context);
		header.setOrientation(VERTICAL);
		header.setGravity(Gravity.CENTER);
		headerText = new TextView(context);
		headerText.setId(R.id.pull_to_refresh_text);
		headerText.setGravity(Gravity.CENTER);
		headerSubText = new TextView(context);
		headerSubText.setId(R.id.pull_to_refresh_sub_text);
		headerSubText.setGravity(Gravity.CENTER);
		headerSubText.setVisibility(GONE);
		header.addView(headerText);
		header.addView(headerSubText);
		// Zero height keeps the header hidden until a pull or setRefreshing() opens it.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** Children given in a layout go into the refreshable view (for the scroll view's content). */
	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		// The header is added before refreshableView exists, and an AdapterView throws on addView,
		// so those children stay in this layout. A scroll view's inflated content goes inside the
		// scroll view instead.
		if (child == header || child == refreshableView || refreshableView == null
				|| !(refreshableView instanceof android.view.ViewGroup)
				|| refreshableView instanceof android.widget.AdapterView) {
			super.addView(child, index, params);
		} else {
			((android.view.ViewGroup) refreshableView).addView(child, index, params);
		}
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the content is scrolled to its very top, so a pull down means refresh. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				headerSubText.setText(label);
				headerSubText.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
			}
		};
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Shows the refreshing header and tells the listener, as a pull would. */
	public void setRefreshing() {
		// Stops a second listener call while a refresh is already showing.
		if (refreshing) {
			return;
		}
		refreshing = true;
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		setHeaderHeight(threshold);
		// Only one listener is told, and the single-method one wins when both are set.
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else if (onRefreshListener2 != null) {
			onRefreshListener2.onPullDownToRefresh(this);
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		LayoutParams params = (LayoutParams) header.getLayoutParams();
		// Negative heights, from dragging back above the start point, collapse to 0.
		params.height = Math.max(0, height);
		header.setLayoutParams(params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, or when no listener is set, every gesture goes to the child.
		if (refreshing || (onRefreshListener == null && onRefreshListener2 == null)) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes over only for a downward move beyond the system touch slop while the child is
			// at its top; upward or small moves stay with the child.
			if (!dragging && event.getY() - startY > touchSlop && isReadyForPull()) {
				dragging = true;
			}
			break;
		default:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragging) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// For example, a 300 px drag gives a 150 px header, which is past a 120 px threshold,
			// so the text switches to the release label.
			pulled = Math.round((event.getY() - startY) / FRICTION);
			setHeaderHeight(pulled);
			headerText.setText(pulled >= threshold ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// A cancel never refreshes, even past the threshold; anything short of the threshold
			// just collapses the header.
			if (pulled >= threshold && event.getActionMasked() == MotionEvent.ACTION_UP) {
				setRefreshing();
			} else {
				setHeaderHeight(0);
			}
			pulled = 0;
			return true;
		default:
			return true;
		}
	}
}
