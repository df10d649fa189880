/*
 * Stand-in for com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration of
 * recyclerview-flexibledivider (not on Maven Central): a divider of one colour between the rows
 * of a RecyclerView, as thick as its SizeProvider says for each row. The last row gets none.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

	public interface SizeProvider {
		int dividerSize(int position, RecyclerView parent);
	}

	protected final Paint paint = new Paint();
	protected final SizeProvider sizeProvider;

	protected FlexibleDividerDecoration(int color, SizeProvider sizeProvider) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		this.sizeProvider = sizeProvider;
	}

	/** Divider size after the row at position; 0 after the last row. */
	protected int dividerSize(int position, RecyclerView parent) {
		RecyclerView.Adapter<?> adapter = parent.getAdapter();
		if (position == RecyclerView.NO_POSITION || adapter == null || position >= adapter.getItemCount() - 1) {
			return 0;
		}
		return sizeProvider != null ? sizeProvider.dividerSize(position, parent) : 1;
	}
}
