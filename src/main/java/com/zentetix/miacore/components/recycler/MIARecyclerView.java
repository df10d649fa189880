package com.zentetix.miacore.components.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A helper class that we change the ability for the recyclerview to scroll
 * horizontally
 */
public class MIARecyclerView extends RecyclerView
{
	/**
	 * Both axes start enabled.
	 */
	private boolean horizontalScrollingEnabled = true;
	private boolean verticalScrollingEnabled = true;

	/**
	 * Set horizontal scrolling enabled or disabled
	 *
	 * @param horizontalScrollingEnabled
	 * 		true to enable horizontal scrolling
	 */
	public void setHorizontalScrollingEnabled(boolean horizontalScrollingEnabled)
	{
		this.horizontalScrollingEnabled = horizontalScrollingEnabled;
	}

	/**
	 * Set vertical scrolling enabled or disabled
	 *
	 * @param verticalScrollingEnabled
	 * 		true to enable vertical scrolling
	 */
	public void setVerticalScrollingEnabled(boolean verticalScrollingEnabled)
	{
		this.verticalScrollingEnabled = verticalScrollingEnabled;
	}

	public MIARecyclerView(Context context)
	{
		this(context, null);
	}

	public MIARecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MIARecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	//Multiplier applied to the fling velocity
	private float flingSpeed = 1f;

	@SuppressWarnings("FieldCanBeLocal")
	float lastVelocityX = 0;

	@SuppressWarnings("FieldCanBeLocal")
	float lastVelocityY = 0;

	@Override
	public boolean fling(int velocityX, int velocityY)
	{
		lastVelocityX = velocityX;
		lastVelocityY = velocityY;
		// Only the axis matching direction is scaled, and a null direction scales vertical. For
		// example, flingSpeed 0.5 with velocityY 4000 gives 2000.
		if (direction == MIARecyclerViewConfiguration.Direction.HORIZONTAL)
		{
			lastVelocityX = lastVelocityX * flingSpeed;
		}
		else
		{
			lastVelocityY = lastVelocityY * flingSpeed;
		}
		// The int cast truncates the scaled velocity.
		return super.fling((int) lastVelocityX, (int) lastVelocityY);
	}

	private MIARecyclerViewConfiguration.Direction direction;

	public void setDirection(MIARecyclerViewConfiguration.Direction direction)
	{
		this.direction = direction;
	}

	public void setFlingSpeed(float flingSpeed)
	{
		this.flingSpeed = flingSpeed;
	}

	@Override
	public boolean canScrollVertically(int direction)
	{
		// True only while enabled and the list can actually scroll in the given direction.
		return verticalScrollingEnabled && super.canScrollVertically(direction);
	}

	@Override
	public boolean canScrollHorizontally(int direction)
	{
		// True only while enabled and the list can actually scroll in the given direction.
		return horizontalScrollingEnabled && super.canScrollHorizontally(direction);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		// Touches are dropped only when both axes are disabled, and then children receive none
		// either.
		if ((horizontalScrollingEnabled == true || verticalScrollingEnabled == true))
		{
			return super.dispatchTouchEvent(e);
		}
		else
		{
			return false;
		}
	}
}
