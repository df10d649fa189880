package com.zentetix.miacore.core.pulltorefresh;

/**
 * Told when the user pulls a list down to reload it.
 */
public interface PullToRefreshListener {

	void onRefresh();
}
