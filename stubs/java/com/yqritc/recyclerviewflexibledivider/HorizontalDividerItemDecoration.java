/*
 * Stand-in for com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration of
 * recyclerview-flexibledivider (not on Maven Central): a horizontal line under each row of a
 * vertical list but the last, the space for it kept below the row.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration {

	private HorizontalDividerItemDecoration(Builder builder) {
		super(builder.color, builder.sizeProvider);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, dividerSize(parent.getChildAdapterPosition(view), parent));
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int size = dividerSize(parent.getChildAdapterPosition(child), parent);
			if (size > 0) {
				int top = child.getBottom() + Math.round(child.getTranslationY());
				canvas.drawRect(child.getLeft(), top, child.getRight(), top + size, paint);
			}
		}
	}

	public static class Builder {
		private int color = Color.GRAY;
		private SizeProvider sizeProvider;

		/**
		 * The context is ignored here, whereas the library reads its default divider from the
		 * theme through it; this stub falls back to a gray line.
		 */
		public Builder(Context context) {
		}

		public Builder color(int color) {
			this.color = color;
			return this;
		}

		public Builder sizeProvider(SizeProvider sizeProvider) {
			this.sizeProvider = sizeProvider;
			return this;
		}

		public HorizontalDividerItemDecoration build() {
			return new HorizontalDividerItemDecoration(this);
		}
	}
}
