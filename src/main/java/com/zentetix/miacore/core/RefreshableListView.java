/*
 * Extends a list view with a pull-to-refresh switch and an infinite-scroll footer. init connects a
 * SwipeRefreshLayout, inflates a footer that holds a progress bar, and installs an internal scroll
 * listener on the base class. That listener tracks the scroll state and forwards each event to the
 * listener passed to setOnScrollListener. Once the last row (the footer counts as one) is on
 * screen during a scroll, it shows the bar, sets mIsLoadingMore and calls onLoadMore, which passes
 * the call on to the OnLoadMoreListener. Callers must call onLoadMoreComplete when their data
 * arrives, because that is the only place that clears the flag and allows the next trigger.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentetix.miacore.R;

public class RefreshableListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TAG = "LoadMoreListView";

    private LayoutInflater mInflater;
    private RelativeLayout mFooterView;
    private ProgressBar mProgressBarLoadMore;

    /**
     * Last state reported to onScrollStateChanged. onScroll reads it so that scroll callbacks
     * caused by layout while the list is idle never start a load.
     */
    private int mCurrentScrollState;
    private AbsListView.OnScrollListener mOnScrollListener;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Prevents repeated triggers: it is set when a load starts and cleared only by
     * onLoadMoreComplete.
     */
    private boolean mIsLoadingMore = false;
    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;


    public RefreshableListView(Context context) {
        super(context);

        setmContext(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setmContext(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setmContext(context);
    }

    /**
     * Must be called after construction and before the list scrolls. It needs the context stored
     * by the constructors, and the load-more code uses the progress bar created here. Calling it
     * twice adds a second footer.
     */
    public void init(SwipeRefreshLayout swipeRefreshLayout, boolean pullTorefresh) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        swipeRefreshLayout.setEnabled(pullTorefresh);


        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mFooterView = (RelativeLayout) mInflater.inflate(R.layout.load_more_footer, this, false);
        mProgressBarLoadMore = (ProgressBar) mFooterView
                .findViewById(R.id.load_more_progressBar);

        addFooterView(mFooterView);

        // Registered on the base class directly because the overridden setOnScrollListener below
        // only stores the caller's listener. This keeps the internal listener installed, and it
        // calls the caller's listener itself.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int
                    scrollState) {
                if(scrollState == SCROLL_STATE_IDLE){
                    view.invalidateViews();
                }
                mCurrentScrollState = scrollState;

                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                if (mOnLoadMoreListener != null) {
                    // All rows, footer included, fit on screen, so there is nothing more to scroll
                    // to: the bar is hidden and no load starts.
                    if(visibleItemCount == totalItemCount){
                        mProgressBarLoadMore.setVisibility(View.GONE);
                        return;
                    }

                    // Example: firstVisibleItem 10 and visibleItemCount 5 against totalItemCount
                    // 15 give 15 >= 15, so the bottom row, which is the footer, is visible.
                    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                    if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                        mProgressBarLoadMore.setVisibility(View.VISIBLE);
                        mIsLoadingMore = true;
                        onLoadMore();
                    }
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Stored rather than passed to the base class, so the list keeps calling the internal
        // listener installed in init.
        mOnScrollListener = l;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        mOnLoadMoreListener = loadMoreListener;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            view.invalidateViews();
        }
        mCurrentScrollState = scrollState;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Same load-more rule as the listener installed in init, including the early return when every
     * row fits on screen.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (mOnLoadMoreListener != null) {

            if(visibleItemCount == totalItemCount){
                mProgressBarLoadMore.setVisibility(View.GONE);
                return;
            }
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

            if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                mProgressBarLoadMore.setVisibility(View.VISIBLE);
                mIsLoadingMore = true;
                onLoadMore();
            }
        }
    }


    public void onLoadMore() {
        Log.d(TAG, "onLoadMore");
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    /**
     * Call this when the requested page has been added. It re-arms the trigger and hides the
     * footer bar, and it requires init to have run.
     */
    public void onLoadMoreComplete() {

        mIsLoadingMore = false;
        mProgressBarLoadMore.setVisibility(View.GONE);
    }


    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }
}
