package com.peltevel.android.controller;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import com.peltevel.android.model.OISad;
import com.peltevel.android.model.OISconfig;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvast2;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISdisplayAdView;
import com.peltevel.android.view.OISlinearIconView;
import com.peltevel.android.view.OISlinearMenuView;
import com.peltevel.android.view.OISoverlayAdView;
import com.peltevel.android.view.OISsponsorView;

/**
 * Controller of the ads around the host's video: prerolls on start(), midrolls as the content
 * position reaches them, postrolls on end(), an overlay while the content plays. It sets up the
 * linear, countdown and VPAID controllers and itself answers the close buttons, the overlay, the
 * sponsor bar and the icon menu. The host is told through its ResponseListener.
 */
public class OISinstreamController {

	public interface ResponseListener {
		public void updateProgress(int duration, int position, int bufferPercent);
		public void pauseContent(boolean pause);
		public void midrollIsActive(boolean active);
		/** Size the ad area takes for a creative of this size: {width, height}. */
		public int[] updateDimensions(int mediaWidth, int mediaHeight);
		/** True when the host opened the click-through itself. */
		public boolean handleClickThru(String url);
		public void hideControls();
		public void showControls();
		/** With linear autostart off: an ad is ready, startLinear() plays it. */
		public void linearPreparedToPlay();
		public void willShowAd();
		public void didFailLoad();
		/** Prerolls are over: the content may start. */
		public void proceedStart();
		/** Postrolls are over. */
		public void proceedEnd();
	}

	private OISmodel model;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable overlayTimeout = this::closeOverlay;
	private final Runnable startOverlay = () -> {
		if (model.getState().equals("idle")) {
			model.setCurrentAdSlot("overlay");
			if (model.getConfig().getMaxOverlayDuration() > 0) {
				handler.postDelayed(overlayTimeout, model.getConfig().getMaxOverlayDuration() * 1000L);
			}
		}
	};
	private final Runnable fadeMenu = this::fadeLinearMenu;

	public OISinstreamController(OISmodel model, ResponseListener listener) {
		this.model = model;
		model.rListener = listener;
		new OISlinearController(model);
		new OIScountdownController(model);
		new OISvpaidController(model);

		model.setCloseButtonListener(new OISmodel.CloseButtonListener() {
			public void onShowLinearCloseButton() {
				showCloseButton(model.getLinearCloseButton(), model.getConfig().getLinearCloseButtonDelay());
			}
			public void onHideLinearCloseButton() {
				hideCloseButton(model.getLinearCloseButton());
			}
			public void onShowNonLinearCloseButton() {
				showCloseButton(model.getNonLinearCloseButton(), model.getConfig().getNonLinearCloseButtonDelay());
			}
			public void onHideNonLinearCloseButton() {
				hideCloseButton(model.getNonLinearCloseButton());
			}
		});

		model.setNonLinearListener(new OISmodel.NonLinearListener() {
			public void onStartOverlay() {
				handler.removeCallbacks(startOverlay);
				handler.postDelayed(startOverlay, model.getConfig().getOverlayDelay() * 1000L);
			}
			public void onCloseOverlay() {
				closeOverlay();
			}
			public void onSkipOverlay() {
				handler.removeCallbacks(startOverlay);
				closeOverlay();
			}
		});

		model.setSponsorListener(new OISmodel.SponsorListener() {
			public void onShowSponsor() {
				OISconfig config = model.getConfig();
				OISsponsorView sponsor = model.getSponsorView();
				sponsor.getTextView().setText(config.getSponsorText());
				sponsor.getTextView().setTextSize(config.getSponsorTextSize());
				sponsor.getTextView().setTextColor(Color.parseColor(config.getSponsorTextColor()));
				sponsor.getBackgroundView().setBackgroundColor(Color.parseColor(config.getSponsorBarColor()));
				sponsor.updateBackground();
				sponsor.bringToFront();
				model.getLinearCloseButton().bringToFront();
				sponsor.setVisibility(View.VISIBLE);
			}
			public void onHideSponsor() {
				model.getSponsorView().setVisibility(View.INVISIBLE);
			}
		});

		model.setLinearMenuListener(new OISmodel.LinearMenuListener() {
			public void onShowLinearMenu() {
				showLinearMenu();
			}
			public void onFadeLinearMenu() {
				// a tap on the ad brings the faded menu back
				OISlinearMenuView menu = model.getLinearMenuViewView();
				menu.animate().cancel();
				menu.setAlpha(1f);
				menu.setVisibility(View.VISIBLE);
				scheduleMenuFade();
			}
			public void onHideLinearMenu() {
				handler.removeCallbacks(fadeMenu);
				model.getLinearMenuViewView().setVisibility(View.INVISIBLE);
				model.getLinearMenuViewView().reset();
			}
		});

		// A display page is no instream ad: the slot goes on to its next ad.
		model.setDisplayAdListener(new OISmodel.DisplayAdListener() {
			public void onInitDisplayAd(OISdisplayAdView displayAdView) {
				handler.post(() -> model.setCurrentAd(model.getCurrentAdSlot()));
			}
			public void onHideDisplayAd() {
			}
		});
	}

	/** Plays the prerolls; proceedStart() follows. */
	public void start() {
		model.setCurrentAdSlot("preroll");
	}

	/** Plays the ad announced by linearPreparedToPlay() (linear autostart off). */
	public void startLinear() {
		model.startLinear();
	}

	/** Plays the postrolls; proceedEnd() follows. */
	public void end() {
		model.setCurrentAdSlot("postroll");
	}

	public void setDimensions(int width, int height) {
		model.setDimensions(width, height);
	}

	/** Content length in ms; schedules the midrolls. */
	public void setContentDuration(int duration) {
		model.setContentDuration(duration);
	}

	/** Content position in ms; starts the midroll due at this second. */
	public void setContentPosition(int position) {
		model.setContentPosition(position);
		int sec = model.getContentPosition();
		if (model.getConfig().isMidrollInit() && !model.getState().equals("linear_play") && model.getConfig().isMidrollAt(sec)) {
			model.setCurrentMidrollAt(sec);
			model.setCurrentAdSlot("midroll");
		}
	}

	public void pause() {
		model.pauseLinear();
	}

	public void resume() {
		model.resumeLinear();
	}

	private void showCloseButton(final View button, int delay) {
		handler.removeCallbacksAndMessages(button);
		// a negative delay means no close button
		if (delay >= 0) {
			handler.postAtTime(() -> {
				button.setVisibility(View.VISIBLE);
				button.bringToFront();
			}, button, SystemClock.uptimeMillis() + delay * 1000L);
		}
	}

	private void hideCloseButton(View button) {
		handler.removeCallbacksAndMessages(button);
		button.setVisibility(View.GONE);
	}

	private void closeOverlay() {
		handler.removeCallbacks(overlayTimeout);
		OISoverlayAdView overlay = model.getOverlayView();
		if (overlay != null && overlay.getParent() != null) {
			overlay.setVisibility(View.GONE);
			model.getAdHolder().removeView(overlay);
			overlay.destroy();
		}
		if (model.getCurrentAdSlot().equals("overlay") && model.getVpaidView() != null) {
			model.getVpaidView().close();
		}
		hideCloseButton(model.getNonLinearCloseButton());
		if (model.getState().equals("overlay_min")) {
			model.setState("idle");
		}
	}

	private void showLinearMenu() {
		final OISlinearMenuView menu = model.getLinearMenuViewView();
		OISad ad = model.getCurrentAd();
		menu.reset();
		if (ad.getLinearMenu() == null || ad.getLinearMenu().isEmpty()) {
			return;
		}
		int maxHeight = model.getAdViewHeight() * ad.getLinearMenuMaxHeightPercent() / 100;
		int menuHeight = 0;
		for (OISvast2.SClinearIcon icon : ad.getLinearMenu()) {
			int height = icon.height > 0 && (maxHeight <= 0 || icon.height < maxHeight) ? icon.height : maxHeight;
			int width = icon.height > 0 ? icon.width * height / icon.height : height;
			OISlinearIconView iconView = new OISlinearIconView(OISmodel.getContext());
			iconView.setIcon(icon);
			iconView.setDimensions(0, 0, width, height);
			iconView.setTouchListener(new OISlinearIconView.TouchListener() {
				public void onTouchDown(OISlinearIconView view, OISvast2.SClinearIcon icon) {
					view.loadHighlightResource();
				}
				public void onTouchUp(OISlinearIconView view, OISvast2.SClinearIcon icon) {
					view.loadResource();
					if (icon.clickTrack.length() > 0) {
						new OIShttp().get(icon.clickTrack);
					}
					String url = icon.click.length() > 0 ? icon.click : icon.clickBack.length() > 0 ? icon.clickBack : icon.socialURL;
					if (url.length() > 0) {
						menu.fireClickListener(url);
					}
				}
			});
			iconGroup(menu, icon).addView(iconView);
			iconView.loadResource();
			menuHeight = Math.max(menuHeight, height);
		}
		if (!ad.getLinearMenuPosition().equals("overlay")) {
			// the ad gives up a band of the menu's height above or below it
			ad.setLinearMenuHeight(menuHeight);
			model.setDimensions(model.getAdViewWidth(), model.getAdViewHeight());
		}
		menu.setVisibility(View.VISIBLE);
		menu.bringToFront();
		// the groups know their sizes only after a layout pass
		menu.post(() -> menu.placeTo(model.getAdViewWidth(), model.getAdViewHeight(), model.getOffsetTop(), model.getOffsetBottom()));
		scheduleMenuFade();
	}

	private LinearLayout iconGroup(OISlinearMenuView menu, OISvast2.SClinearIcon icon) {
		boolean top = icon.yPos.equals("top"), bottom = icon.yPos.equals("bottom");
		if (icon.xPos.equals("left")) {
			return top ? menu.topLeft : bottom ? menu.bottomLeft : menu.middleLeft;
		}
		if (icon.xPos.equals("right")) {
			return top ? menu.topRight : bottom ? menu.bottomRight : menu.middleRight;
		}
		return top ? menu.topCenter : bottom ? menu.bottomCenter : menu.middleCenter;
	}

	private void scheduleMenuFade() {
		handler.removeCallbacks(fadeMenu);
		// only a menu over the ad fades; one beside it stays
		if (model.getCurrentAd().getLinearMenuPosition() != null && model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
			handler.postDelayed(fadeMenu, model.getCurrentAd().getLinearMenuFadeOutAfter());
		}
	}

	private void fadeLinearMenu() {
		final OISlinearMenuView menu = model.getLinearMenuViewView();
		menu.animate().alpha(0f).setDuration(model.getCurrentAd().getLinearMenuFadeOutDuration())
				.withEndAction(() -> menu.setVisibility(View.INVISIBLE));
	}
}
