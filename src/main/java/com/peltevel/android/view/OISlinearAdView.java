package com.peltevel.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Video view that sizes itself inside a holder area and reports touches and playback state to
 * listeners.
 */
public class OISlinearAdView extends VideoView {
	// display mode
	public enum DisplayMode {
		ORIGINAL_UNSCALED, ORIGINAL_SCALED, SCALED_NOASPECT
	};

	// interfaces
	public interface TouchListener {
		public void onTouch();
	}

	public interface StateListener {
		public void onPlay();

		public void onPause();

		public void onFinish();

		public void onFocus();
	}

	// vars
	private TouchListener tListener;
	private StateListener sListener;

	private int addOffsetX = 0; // additional margin added to the computed offsets
	private int addOffsetY = 0;
	private int holderWidth = 0;
	private int holderHeight = 0;
	private int mediaWidth = 0;
	private int mediaHeight = 0;

	private boolean resizeable = true;

	private OISlinearAdView.DisplayMode screenMode = DisplayMode.ORIGINAL_SCALED;

	// init
	public OISlinearAdView(Context context) {
		super(context);
		init();
		addListener();
	}

	private void init() {
		// init holding layout params
		setDimensions(0, 0, 0, 0);

		// set clickable
		setClickable(true);

		// bring video to front
		bringToFront();

		// set invisible for now
		setVisibility(View.INVISIBLE);

		// set id
		setId(111);
	}

	// add basic listeners
	private void addListener() {
		// clickThru listener
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// fire touch on release
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (tListener != null) {
						tListener.onTouch();
					}
				}

				// Every touch is consumed, so VideoView's own touch handling never runs; only the
				// release reaches the listener.
				return true;
			}
		});

		// completion listener
		this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (sListener != null) {
					sListener.onFinish();
				}
			}
		});
	}

	// update surface size/margins
	public void setDimensions(int holdWidth, int holdHeight, int addX, int addY) {
		// While not resizeable, holder size and offsets stay as last set.
		if (resizeable == true) {
			// set holder width and height
			holderWidth = holdWidth;
			holderHeight = holdHeight;
	
			// set additional offset
			addOffsetX = addX;
			addOffsetY = addY;
	
			// set fixed size
			getHolder().setFixedSize(holderWidth, holderHeight);
	
			// trigger new layout
			requestLayout();
			invalidate();
		}
	}

	// set dimensions from outside
	public void setMediaDimensions(int mW, int mH) {
		// Does not trigger a layout; the new size is used at the next measure.
		mediaWidth = mW;
		mediaHeight = mH;
	}

	// set video click listener
	public void setTouchListener(TouchListener tListener) {
		this.tListener = tListener;
	}

	// set state listener
	public void setStateListener(StateListener sListener) {
		this.sListener = sListener;
	}

	// check if ad view is resizeable
	public boolean isResizeable() {
		return resizeable;
	}

	// set ad view resizeable
	public void setResizeable(boolean resizeAble) {
		resizeable = resizeAble;
	}

	// manage both surface view and media player sizing
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without both a holder and a media size it measures to the holder size, possibly 0×0, and
		// leaves the margins unchanged.
		if ((holderWidth <= 0) || (holderHeight <= 0) || (mediaWidth <= 0) || (mediaHeight <= 0)) {
			// set default measurements
			setMeasuredDimension(holderWidth, holderHeight);

			return;
		}

		int offsetX = 0;
		int offsetY = 0;
		int width = 1;
		int height = 1;

		// set video size
		if (screenMode == DisplayMode.ORIGINAL_SCALED) {
			double holderRatio = (double) holderWidth / (double) holderHeight;
			double mediaRatio = (double) mediaWidth / (double) mediaHeight;

			// scale keeping aspect ratio
			if (mediaRatio < holderRatio) {
				width = (int) Math.round(mediaRatio * holderHeight);
				height = holderHeight;

				// The subtraction and halving are integer math, so an odd gap is truncated before
				// the round.
				offsetX = Math.round((holderWidth - width) / 2);
			} else {
				width = holderWidth;
				// Holder 720×720 with media 1280×720: width 720, height 405, offsetY 157.
				height = (int) Math.round((double) mediaHeight / mediaWidth * holderWidth);

				offsetY = Math.round((holderHeight - height) / 2);
			}
		} else if (screenMode == DisplayMode.SCALED_NOASPECT) {
			// fill with no aspect
			width = holderWidth;
			height = holderHeight;
		} else if (screenMode == DisplayMode.ORIGINAL_UNSCALED) {
			// take original measures
			width = mediaWidth;
			// Unscaled video gets no centring offset, only the additional offsets.
			height = mediaHeight;
		}

		// set relative margins
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// Margins are written during measure, so the parent uses the centring offsets when it lays
		// this view out.
		layoutParams.leftMargin = offsetX + addOffsetX;
		layoutParams.topMargin = offsetY + addOffsetY;
		setLayoutParams(layoutParams);

		// set measurements
		setMeasuredDimension(width, height);
	}

	// set screen mode
	public void setScreenMode(DisplayMode m) {
		// Takes effect at the next measure; no layout is requested.
		screenMode = m;
	}

	// notify state listener on pause
	@Override
	public void pause() {
		// Listeners fire on every call, even when playback state does not change.
		super.pause();

		// fire pause state listener
		if (sListener != null) {
			sListener.onPause();
		}
	}

	// notify state listener on start
	@Override
	public void start() {
		super.start();

		// fire play state listener
		if (sListener != null) {
			sListener.onPlay();
		}
	}

	// override window focus listener
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Only gaining focus is reported; losing it is ignored.
		if (hasFocus == true) {
			// fire focus state listener
			if (sListener != null) {
				sListener.onFocus();
			}
		}
	}
}
