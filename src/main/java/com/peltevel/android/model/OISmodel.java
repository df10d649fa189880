/*
 * Drives ad playback inside a host RelativeLayout: it builds the ad views once, takes ad URIs for
 * the current slot from a queue, has an OISad parse each one, and then switches a string state
 * among "idle", "linear_play" and "overlay_min" to show a linear video, image, VPAID/MRAID,
 * display or overlay ad. Video progress is polled every 250 ms and image progress is ticked by a
 * timer, and both turn positions into quartile trackers and countdown updates. Host code learns of
 * events and drives the views through the listener interfaces, while the controllers' response
 * listeners pause content, resize and report progress. When an ad finishes, is closed or cannot
 * play, setCurrentAd runs again to take the next URI, or to go idle and hand control back to the
 * content.
 */
package com.peltevel.android.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISdisplayAdController;
import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.utils.OIStimer;
import com.peltevel.android.view.OIScloseButtonView;
import com.peltevel.android.view.OIScountdownView;
import com.peltevel.android.view.OISdialogView;
import com.peltevel.android.view.OISdisplayAdView;
import com.peltevel.android.view.OISlinearAdView;
import com.peltevel.android.view.OISlinearImageView;
import com.peltevel.android.view.OISlinearMenuView;
import com.peltevel.android.view.OISoverlayAdView;
import com.peltevel.android.view.OISsponsorView;
import com.peltevel.android.view.OISvpaidAdView;
import com.peltevel.android.view.OISwebView;

import java.util.HashMap;

public class OISmodel {

	/**
	 * Static, so the model constructed last replaces it for every instance and for the static
	 * getContext used when launching click-through intents.
	 */
	private static Context context;

	private OISenv env;
	private OISconfig config;
	/**
	 * One of "idle", "linear_play" or "overlay_min", as set by setState; other strings are stored
	 * but trigger nothing.
	 */
	private String state;
	private OISad currentAd;
	/**
	 * Slot name such as "preroll", "midroll", "postroll" or "overlay", compared by string equality
	 * throughout.
	 */
	private String adSlot;
	/**
	 * Queue of ad URIs left for the slot; setCurrentAd parses the head and replaces the array with
	 * the rest, e.g. {A, B, C} becomes {B, C}.
	 */
	private String [] current;
	/**
	 * VAST string saved from a preroll ad by checkReminder; the next overlay slot parses it ahead
	 * of the queue and then clears it.
	 */
	private String reminder;

	private LinearListener linearListener;
	private NonLinearListener nonLinearListener;
	private CloseButtonListener closeButtonListener;
	private CountdownListener countdownListener;
	private SponsorListener sponsorListener;
	private LinearMenuListener linearMenuListener;
	private DisplayAdListener displayAdListener;
	private VpaidListener vpaidListener;
	private VpaidInterfaceListener vpaidInterfaceListener;

	private OISsponsorView sponsorView;
	private OIScountdownView countdownView;

	private OISoverlayAdView overlayView;
	private OISdisplayAdView displayAdView;
	private OISvpaidAdView vpaidView;
	private OIScloseButtonView linearCloseButton;
	private OIScloseButtonView nonLinearCloseButton;
	private OISlinearAdView adView;
	private OISlinearImageView imageView;
	private OIStimer linearImageTimer;
	/**
	 * Guards prepareLinear so that trackers, menu, close button and the slot counter run once per
	 * ad; setCurrentAd clears it for each new ad.
	 */
	private boolean linearIsPrepaired;

	public OISinstreamController.ResponseListener rListener;
	
	public OISdisplayAdController.ResponseListener darListener;

	private OISwebView webView;
	public OIS.TrackingListener tListener;

	private View backgroundView;
	private ProgressBar progressView;
	private OISlinearMenuView linearMenuView;

	private RelativeLayout adHolder;
	private int adViewWidth;
	private int adViewHeight;
	private boolean adFullscreen;

	/**
	 * Ads started per slot, keyed only by "preroll", "midroll" and "postroll"; setCurrentAd
	 * compares these counts with the config limits.
	 */
	private HashMap<String, Integer> playedAds;

	/**
	 * Content duration and position in whole seconds, rounded from the milliseconds the player
	 * passes in.
	 */
	private int contentDuration;
	private int contentPosition;
	private boolean contentPaused;

	/**
	 * When true, resumeLinear seeks the ad back to resumeAdOnPosition, the adView position in
	 * milliseconds that setResumeAdOnFocus captured.
	 */
	private boolean resumeAdOnFocus = false;
	private int resumeAdOnPosition;

	/**
	 * Pixel heights taken by the sponsor and countdown bars at the top and bottom, recomputed by
	 * updateOffsets before the linear menu is placed.
	 */
	private int offsetTop;
	private int offsetBottom;

	private AudioManager audio;
	/**
	 * Last known mute state of the music stream, compared with its volume on each poll so that
	 * mute and unmute trackers fire only on a change.
	 */
	private boolean muted;
	
	/**
	 * Builds the persistent ad views and wires their listeners only when adHolder is non-null;
	 * without a holder no views exist, so setState, setDimensions, setCurrentAd and
	 * setResumeAdOnFocus, which use backgroundView, adView and the close buttons, cannot run.
	 * Children are added in a fixed order, so later ones draw above earlier ones: background,
	 * video, image, spinner, countdown, sponsor, menu, then the two close buttons. The linear
	 * image timer is built last from the configured maximum image duration.
	 */
	public OISmodel(Context context, RelativeLayout adHolder) {
		super();

		reminder = "";

		config = new OISconfig();

		env = new OISenv(context);
		state = "idle";
		currentAd = new OISad();
		adSlot = "";

		resetAdCounter();

		OISmodel.context = context;
		this.adHolder = adHolder;
		this.offsetTop = 0;
		this.offsetBottom = 0;

		this.audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Seeds muted from the current volume so the first poll does not report a change that
		// happened before the ad.
		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			muted = true;
		}
		else {
			muted = false;
		}

		if (this.adHolder != null) {
			// Clickable full-size backdrop behind the ad; it takes touches that would reach the
			// content and routes them to handleLinearClick.
			backgroundView = new View(OISmodel.context);
			backgroundView.setVisibility(View.GONE);
			backgroundView.setClickable(true);
			backgroundView.setFocusable(false);

			this.adHolder.addView(backgroundView);

			progressView = new ProgressBar(OISmodel.context, null, android.R.attr.progressBarStyleLargeInverse);
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressView.setLayoutParams(params);
			progressView.setVisibility(View.GONE);

			backgroundView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleLinearClick();
				}
			});
			
			adView = new OISlinearAdView(OISmodel.context);
			// setZOrderMediaOverlay puts the video surface in the media-overlay layer, above other
			// media surfaces but still below the window's own views.
			adView.setZOrderMediaOverlay(true);
			this.adHolder.addView(adView);
			imageView = new OISlinearImageView(OISmodel.context);
			this.adHolder.addView(imageView);
			this.adHolder.addView(progressView);

			countdownView = new OIScountdownView(OISmodel.context);
			this.adHolder.addView(countdownView);

			sponsorView = new OISsponsorView(OISmodel.context);
			this.adHolder.addView(sponsorView);

			linearMenuView = new OISlinearMenuView(OISmodel.context);
			linearMenuView.setClickListener(new OISlinearMenuView.ClickListener() {
				@Override
				public void onClick(String clickURL) {

					// Each menu click opens a new OISwebView with 5000 by 5000 as width and
					// height, added to the configured click-through view if there is one and to
					// the ad holder otherwise; the linear ad is paused while the page is open.
					webView = new OISwebView(OISmodel.context);
					
					if (config.getClickThruView() != null) {
						config.getClickThruView().addView(webView,5000,5000);
					}
					else {
						adHolder.addView(webView,5000,5000);
					}
					
					if (linearListener != null) {
						linearListener.onPauseLinear();
					}
					webView.setCloseListener(new OISwebView.CloseListener() {
						@Override
						public void onClose() {
							// Removes the view from whichever parent it was added to, using the
							// same config check, and nulls the field so getWebView reports no open
							// page; the ad then resumes.
							if (webView != null) {
								if (config.getClickThruView() != null) {
									config.getClickThruView().removeView(webView);
								}
								else {
									adHolder.removeView(webView);
								}
								webView.removeAllViews();
								webView.hide();
								webView = null;
							}
							if (linearListener != null) {
								linearListener.onResumeLinear();
							}
						}
					});
					webView.touch(clickURL);

				}
			});
			this.adHolder.addView(linearMenuView);
			
			// The non-linear close button only reports onCloseOverlay; hiding the overlay is left
			// to the listener.
			nonLinearCloseButton = new OIScloseButtonView(OISmodel.context);
			nonLinearCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (nonLinearListener != null) {
						nonLinearListener.onCloseOverlay();
					}
				}
			});
			this.adHolder.addView(nonLinearCloseButton);

			
			// Closing a linear ad skips the "complete" tracker that a natural finish sends, tears
			// down the linear overlays and advances to the next ad of the slot.
			linearCloseButton = new OIScloseButtonView(OISmodel.context);
			linearCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (linearListener != null) {
						linearListener.onStopLinear();
					}
					if (countdownListener != null) {
						countdownListener.onHideCountdown();
					}
					if (sponsorListener != null) {
						sponsorListener.onHideSponsor();
					}
					if (linearMenuListener != null) {
						linearMenuListener.onHideLinearMenu();
					}
					setCurrentAd(adSlot);
				}
			});
			this.adHolder.addView(linearCloseButton);


		// Listener for Linear Video Touch
		adView.setTouchListener(new OISlinearAdView.TouchListener() {
			@Override
			public void onTouch() {
				// Video taps go on only when the ad has a click-through, while taps on the image
				// and the backdrop always reach handleLinearClick, which makes the same check
				// itself.
				if (currentAd.getClickThrough().length() > 0) {
					handleLinearClick();
				}
			}
		});
		
		// Listener for Linear Image Touch
		imageView.setTouchListener(new OISlinearImageView.TouchListener() {
			@Override
			public void onTouch() {
				handleLinearClick();
			}
		});
		
		adView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Once the media is prepared the ad is marked started and polling begins;
				// prepareLinear ignores repeat calls for the same ad.
				prepareLinear();
				adView.postDelayed(onEvery250ms, 250);
			}
			private Runnable onEvery250ms = new Runnable() {
				@Override
				public void run() {
					// Progress, countdown, sponsor and quartiles are handled only while playing
					// with a known positive duration, which also keeps the division below from
					// dividing by zero.
					if (adView.isPlaying() && adView.getDuration() > 0) {
						
						if (rListener != null) {
							rListener.updateProgress(adView.getDuration(), adView.getCurrentPosition(), adView.getBufferPercentage());
						}
						
						// E.g. position 7,500 ms of 30,000 ms gives 25, which sends firstQuartile;
						// each tick passes on only the highest quartile reached.
						int percent = (int)((double)adView.getCurrentPosition() * 100 / adView.getDuration());
						if (config.isCountdownEnabled()) {
							if (countdownListener != null) {
								countdownListener.onShowCountdown(adView.getDuration(), adView.getCurrentPosition(), percent);
							}
						}
						else {
							if (countdownListener != null) {
								countdownListener.onHideCountdown();
							}
						}
						if (config.isSponsorEnabled()) {
							if (sponsorListener != null) {
								sponsorListener.onShowSponsor();
							}
						}
						else {
							if (sponsorListener != null) {
								sponsorListener.onHideSponsor();
							}
						}
						if (percent >= 75) {
							currentAd.callTrackerAndDelete("thirdQuartile");
						}
						else if (percent >= 50) {
							currentAd.callTrackerAndDelete("midpoint");
						}
						else if (percent >= 25) {
							currentAd.callTrackerAndDelete("firstQuartile");
						}
					}
					// Polling re-posts itself only while the video view is shown, so hiding the
					// view ends the loop; a new loop starts on the next onPrepared.
					if (adView.isShown()) {
						adView.postDelayed(this, 250);
					}

					// Track mute / unmute changes
					int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Volume is checked on every poll, including polls while the ad is paused.
					if (volume == 0 && muted == false) {
						muted = true;
						currentAd.callTracker("mute");
					}
					else if (volume > 0 && muted == true) {
						muted = false;
						currentAd.callTracker("unmute");
					}

				}
			};

		});

		adView.setStateListener(new OISlinearAdView.StateListener() {
			@Override
			public void onPlay() {
				// A play at position zero is the first start, which prepareLinear already tracks,
				// so only later plays count as resume.
				if (adView.getCurrentPosition() > 0) {
					currentAd.callTracker("resume");
				}
			}
			@Override
			public void onPause() {
				currentAd.callTracker("pause");
			}
			@Override
			public void onFinish() {
				// A natural end sends "complete", hides the linear overlays and moves to the next
				// queued ad, or to idle, through setCurrentAd.
				currentAd.callTracker("complete");
				if(linearListener != null) {
					linearListener.onStopLinear();
				}
				if(countdownListener != null) {
					countdownListener.onHideCountdown();
				}
				if (sponsorListener != null) {
					sponsorListener.onHideSponsor();
				}
				if (linearMenuListener != null) {
					linearMenuListener.onHideLinearMenu();
				}
				setCurrentAd(adSlot);
			}
			@Override
			public void onFocus() {
				// Regaining focus resumes the ad only after a click flagged it, and only if the
				// click-through alert is disabled, click-throughs open externally, or the ad's
				// linear menu is non-empty; otherwise resuming is left to other paths such as the
				// web view's close handler.
				if (isResumeAdOnFocus()) {
					if (config.isClickThruAlertEnabled() == false || config.isOpenClickThruExternal() == true || !currentAd.getLinearMenu().isEmpty()) {
						resumeLinear();
					}
				}
			}
		});

		adView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not follow it
				// with a completion callback.
				currentAd.callTracker("error");
				return true;
			}
		});
		}

		// Built even without an ad holder, from the configured maximum image duration in seconds.
		initLinearImageTimer(config.getMaxLinearImageDuration());

	}

	public void setLinearListener(LinearListener linearListener) {
		this.linearListener = linearListener;
	}

	public void setNonLinearListener(NonLinearListener nonLinearListener) {
		this.nonLinearListener = nonLinearListener;
	}

	public void setCloseButtonListener(CloseButtonListener closeButtonListener) {
		this.closeButtonListener = closeButtonListener;
	}

	public void setCountdownListener(CountdownListener countdownListener) {
		this.countdownListener = countdownListener;
	}

	public void setSponsorListener(SponsorListener sponsorListener) {
		this.sponsorListener = sponsorListener;
	}

	public void setLinearMenuListener(LinearMenuListener linearMenuListener) {
		this.linearMenuListener = linearMenuListener;
	}

	public void setVpaidListener(VpaidListener vpaidListener) {
		this.vpaidListener = vpaidListener;
	}

	public void setDisplayAdListener(DisplayAdListener displayAdListener) {
		this.displayAdListener = displayAdListener;
	}

	public void setVpaidInterfaceListener(VpaidInterfaceListener vpaidInterfaceListener) {
		this.vpaidInterfaceListener = vpaidInterfaceListener;
	}

	public VpaidInterfaceListener getVpaidInterfaceListener() {
		return this.vpaidInterfaceListener;
	}

	/**
	 * Replaces the image timer with one lasting maxDuration seconds and ticking every 250 ms. Each
	 * tick measures elapsed time against the ad's own duration when that is positive, else against
	 * the config maximum: with a 10 s ad and 4,000 ms left, position is 6,000, percent is 60 and
	 * midpoint is sent. Progress is reported with the buffer value fixed at 100. On finish the
	 * same teardown as a video finish runs, then the next ad is chosen.
	 */
	public void initLinearImageTimer(int maxDuration) {
		linearImageTimer = new OIStimer(maxDuration * 1000, 250) {
			@Override
			public void onTick(long millisUntilFinished) {
				int linearImageTimerDuration = config.getMaxLinearImageDuration() * 1000;
				if (currentAd.getDuration() > 0) {
					linearImageTimerDuration = currentAd.getDuration() * 1000;
				}
				int position = (int) (linearImageTimerDuration - millisUntilFinished);
				int total = linearImageTimerDuration;
				int percent = (int)((double)position * 100 / total);

				if(rListener != null) {
					rListener.updateProgress(total, position, 100);
				}

				if(config.isCountdownEnabled()) {
					if(countdownListener != null) {
						countdownListener.onShowCountdown(total, position, percent);
					}
				}
				else {
					if(countdownListener != null) {
						countdownListener.onHideCountdown();
					}
				}

				if (config.isSponsorEnabled()) {
					if (sponsorListener != null) {
						sponsorListener.onShowSponsor();
					}
				}
				else {
					if (sponsorListener != null) {
						sponsorListener.onHideSponsor();
					}
				}

				if (percent >= 75) {
					currentAd.callTrackerAndDelete("thirdQuartile");
				}
				else if (percent >= 50) {
					currentAd.callTrackerAndDelete("midpoint");
				}
				else if (percent >= 25) {
					currentAd.callTrackerAndDelete("firstQuartile");
				}
			}
			@Override
			public void onFinish() {
				if(linearListener != null) {
					linearListener.onStopLinear();
				}
				currentAd.callTracker("complete");
				if(countdownListener != null) {
					countdownListener.onHideCountdown();
				}
				if (sponsorListener != null) {
					sponsorListener.onHideSponsor();
				}
				if (linearMenuListener != null) {
					linearMenuListener.onHideLinearMenu();
				}
				setCurrentAd(adSlot);
			}
		};
	}

	/**
	 * Runs the once-per-ad start work: a midroll pauses content and flags the midroll as active,
	 * the backdrop is shown in the configured color while the spinner is hidden, creativeView,
	 * impression and start are tracked in that order, the menu and close button are shown, and the
	 * slot's play count goes up. The slot must be one of the three keys in playedAds, since its
	 * count is unboxed.
	 */
	public void prepareLinear() {

		if (linearIsPrepaired == false) {
			linearIsPrepaired = true;

			if(adSlot.equals("midroll")) {
				if(rListener != null) {
					rListener.pauseContent(true);
					rListener.midrollIsActive(true);
				}
			}
			
			backgroundView.setVisibility(View.VISIBLE);
			backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
			progressView.setVisibility(View.INVISIBLE);

			currentAd.callTrackerAndDelete("creativeView");
			currentAd.callTrackerAndDelete("impression");
			currentAd.callTrackerAndDelete("start");

			// Show Linear Menu
			if (linearMenuListener != null && currentAd.getLinearMenu() != null) {
				linearMenuListener.onShowLinearMenu();
			}

			// Show close button
			if (closeButtonListener != null) {
				closeButtonListener.onShowLinearCloseButton();
			}

			// Increment ad counter
			int adCount = playedAds.get(adSlot);
			playedAds.put(adSlot, adCount + 1);

		}
	}

	/**
	 * Reports zero duration, position and buffer to the instream listener so that its progress
	 * display starts over.
	 */
	public void resetProgress() {
		if(rListener != null) {
			rListener.updateProgress(0, 0, 0);
		}
	}

	/**
	 * Sets all three slot counters to zero; runs at construction and whenever a preroll slot
	 * starts a new content run.
	 */
	public void resetAdCounter() {
		playedAds = new HashMap<String, Integer>();
		playedAds.put("preroll", 0);
		playedAds.put("midroll", 0);
		playedAds.put("postroll", 0);
	}

	/**
	 * Lets each integration map the ad's media size to a view size; a reply is applied only if it
	 * holds exactly two positive numbers. When both listeners reply, the display-ad one runs
	 * second and its size wins.
	 */
	public void updateDimensions() {
		if (rListener != null && currentAd != null) { // instream integration
			int [] dimensions = rListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
			if (dimensions != null && dimensions.length == 2 && dimensions[0] > 0 && dimensions[1] > 0) {
				setDimensions(dimensions[0], dimensions[1]);
			}
		}
		if (darListener != null && currentAd != null) { // display ad integration
			int [] dimensions = darListener.updateDimensions(currentAd.getMediaWidth(), currentAd.getMediaHeight());
			if (dimensions != null && dimensions.length == 2 && dimensions[0] > 0 && dimensions[1] > 0) {
				setDimensions(dimensions[0], dimensions[1]);
			}
		}
	}

	/**
	 * Resizes every ad view to width by height. When the video view is resizeable and the ad's
	 * menu sits outside the video, the menu height is taken off: 1280x720 with a 100 px top menu
	 * gives a 1280x620 video at y 100, and a bottom menu gives the same size at y 0. The
	 * fullscreen flag is reset first and set only when the size matches the screen in either
	 * orientation, which also sends the fullscreen tracker.
	 */
	public void setDimensions(int width, int height) {

		OISlog.d("setDimensions ("+String.valueOf(width)+", "+String.valueOf(height)+")");
		adViewWidth = width;
		adViewHeight = height;
		// top offset for the linear menu, only set when the linear ad view is resizeable
		int menuOffset = 0;
		adFullscreen = false;

		// Update linear ad size
		if (adView.isResizeable() == true) {
			if (currentAd.getLinearMenuPosition() != null && !currentAd.getLinearMenuPosition().equals("overlay")) {
				if (currentAd.getLinearMenuPosition().equals("top")) {
					menuOffset = currentAd.getLinearMenuHeight();
				}
				adView.setDimensions(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, menuOffset);
				imageView.setDimensions(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, menuOffset);
			}
			else {
				adView.setDimensions(adViewWidth, adViewHeight, 0, 0);
				imageView.setDimensions(adViewWidth, adViewHeight, 0, 0);
			}
			
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			@SuppressWarnings("deprecation")
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if((adViewWidth == screenWidth && adViewHeight == screenHeight) || (adViewWidth == screenHeight && adViewHeight == screenWidth)) {
				adFullscreen = true;
				currentAd.callTracker("fullscreen");
			}
			// E.g. width 1280 with a 48 px icon puts the close button at x 1227, so it sits 5 px
			// in from the top and right edges.
			int x = adViewWidth - linearCloseButton.getDrawable().getIntrinsicHeight() - 5; // height of the button is used as its size
			linearCloseButton.placeTo(x, 5);
		}

		// Update non linear ad size
		if (adSlot.equals("overlay")) {
			if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {

				overlayView.placeTo(adViewWidth, adViewHeight,
						currentAd.getResourceWidth(),
						currentAd.getResourceHeight(),
						config.getOverlayPosition());

				// Centres the button on the overlay's right edge: width 1280, overlay width 600
				// and icon 48 give x = 640 + 300 - 24 = 916; with height 720 and overlay height
				// 90, y is 720 - 90 - 24 = 606, or 24 for a top overlay.
				int x = (int)Math.round(adViewWidth / 2.0 + overlayView.getLayoutParams().width / 2.0 - nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2.0);
				int y = adViewHeight - overlayView.getLayoutParams().height - (int)Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2.0);
				y = config.getOverlayPosition().equals("top") ? (int)Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2.0) : y;
				nonLinearCloseButton.placeTo(x, y);

			}
		}

		// Update vpaid ad size
		if (currentAd.getLinearMenuPosition() != null && !currentAd.getLinearMenuPosition().equals("overlay")) {
			if(vpaidView !=null && vpaidView.getVisibility() == View.VISIBLE) {
				vpaidView.placeTo(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, menuOffset, adFullscreen);
			}
			if(displayAdView !=null && displayAdView.getVisibility() == View.VISIBLE) {
				displayAdView.placeTo(adViewWidth, adViewHeight - currentAd.getLinearMenuHeight(), 0, menuOffset, adFullscreen);
			}
		}
		else {
			if(vpaidView !=null && vpaidView.getVisibility() == View.VISIBLE) {
				vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
			}
			if(displayAdView !=null && displayAdView.getVisibility() == View.VISIBLE) {
				displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
			}
		}

		// Update countdown view size
		if (countdownView != null) {
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(adViewWidth,adViewHeight);
			countdownView.setLayoutParams(params);
		}

		// Update sponsor view size
		if (sponsorView != null) {
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(adViewWidth,adViewHeight);
			sponsorView.setLayoutParams(params);
			sponsorView.placeTo(config.getSponsorBarPosition(), config.getSponsorBarAlign());
		}

		// Update linear menu view size
		if (linearMenuView != null && linearMenuView.getVisibility() == View.VISIBLE) {
			// Offsets are refreshed first so that the menu clears the sponsor and countdown bars.
			updateOffsets();
			linearMenuView.placeTo(adViewWidth, adViewHeight, offsetTop, offsetBottom);
		}

		// Update background view size
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
		backgroundView.setLayoutParams(params);

	}

	/**
	 * Stores the state and acts on the three known values. "linear_play" picks a view by ad type:
	 * vast2 needs a media file, vpaid, mraid and display need a resource, and an ad with none of
	 * these makes setCurrentAd skip to the next one. "idle" swaps in an empty OISad, restores
	 * player controls and hides both close buttons. "overlay_min" shows a vast2 resource as an
	 * overlay or builds a VPAID or display view.
	 */
	public void setState(String state) {

		this.state = state;

		if (state.equals("linear_play")) {

			if (currentAd.getAdType().equals("vast2") && currentAd.getMediaFile().length() > 0) {

				backgroundView.setVisibility(View.VISIBLE);
				backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));

				if (nonLinearListener != null) {
					nonLinearListener.onSkipOverlay();
				}

				updateDimensions();
				if (rListener != null) {
					rListener.hideControls();
				}

				if(linearListener != null) {
					// The loading spinner shows only when a linear listener exists to start
					// playback; prepareLinear hides it again.
					if (config.isShowLoadingView()) {
						progressView.setVisibility(View.VISIBLE);
					}
					linearListener.onStartLinear();
				}

				int x = adViewWidth - linearCloseButton.getDrawable().getIntrinsicHeight() - 5;
				linearCloseButton.placeTo(x, 5);

				// Keeps the non-linear close button above the views added before it.
				adHolder.bringChildToFront(nonLinearCloseButton);

			}

			else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length() > 0) {
				backgroundView.setVisibility(View.VISIBLE);
				backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
				updateDimensions();
				// A new VPAID view is created for each ad and handed to the listener before it is
				// added to the holder.
				vpaidView = new OISvpaidAdView(context);
				vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				if (vpaidListener != null) {
					vpaidListener.onInitVpaid(vpaidView);
				}
				adHolder.addView(vpaidView);
			}
			else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0) {
				backgroundView.setVisibility(View.VISIBLE);
				backgroundView.setBackgroundColor(Color.parseColor(config.getLinearBackgroundColor()));
				updateDimensions();
				displayAdView = new OISdisplayAdView(context);
				displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				if (displayAdListener != null) {
					displayAdListener.onInitDisplayAd(displayAdView);
				}
				adHolder.addView(displayAdView);
			}
			else {
				// nothing playable, move on to the next ad
				setCurrentAd(adSlot);
			}

		}

		else if (state.equals("idle")) {

			// A fresh empty OISad keeps later getters from seeing the finished ad's data.
			currentAd = new OISad();

			if(rListener != null) {
				rListener.showControls();
			}
			if(linearListener != null) {
				linearListener.onStopLinear();
			}

			if (closeButtonListener != null) {
				closeButtonListener.onHideLinearCloseButton();
				closeButtonListener.onHideNonLinearCloseButton();
			}

		}

		else if (state.equals("overlay_min")) {

			if (currentAd.getAdType().equals("vast2") && currentAd.getResource().length() > 0) {

				updateDimensions();

				// The overlay is placed from the holder size, the resource size and the configured
				// position, and the start tracker is sent once it is in the holder.
				overlayView = new OISoverlayAdView(context);
				overlayView.placeTo(adViewWidth, adViewHeight,
						currentAd.getResourceWidth(),
						currentAd.getResourceHeight(),
						config.getOverlayPosition());
				overlayView.show(currentAd.getResource(), currentAd.getResourceType(), currentAd.getResponseType());
				overlayView.setTouchListener(new OISoverlayAdView.TouchListener() {
					public void onTouch() {
						handleNonLinearClick();
					}
				});

				adHolder.addView(overlayView);

				// START TRACKING
				currentAd.callTracker("start");

				int x = (int)Math.round(adViewWidth / 2.0 + overlayView.getLayoutParams().width / 2.0 - nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0);
				int y = adViewHeight - overlayView.getLayoutParams().height - (int)Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight() / 2.0);
				y = config.getOverlayPosition().equals("top") ? (int)Math.round(nonLinearCloseButton.getDrawable().getIntrinsicHeight()/2.0) : y;
				nonLinearCloseButton.placeTo(x, y);

				if (closeButtonListener != null) {
					closeButtonListener.onShowNonLinearCloseButton();
				}

				adHolder.bringChildToFront(nonLinearCloseButton);

			}

			else if ((currentAd.getAdType().equals("vpaid") || currentAd.getAdType().equals("mraid")) && currentAd.getResource().length() > 0) {
				updateDimensions();
				vpaidView = new OISvpaidAdView(context);
				vpaidView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				if (vpaidListener != null) {
					vpaidListener.onInitVpaid(vpaidView);
				}
				adHolder.addView(vpaidView);
			}
			else if (currentAd.getAdType().equals("display") && currentAd.getResource().length() > 0) {
				updateDimensions();
				displayAdView = new OISdisplayAdView(context);
				displayAdView.placeTo(adViewWidth, adViewHeight, 0, 0, adFullscreen);
				if (displayAdListener != null) {
					displayAdListener.onInitDisplayAd(displayAdView);
				}
				adHolder.addView(displayAdView);
			}

		}

	}
	
	/**
	 * A tap first fades the linear menu if the ad has one. Otherwise it needs a click-through URL,
	 * a video view, and either progress in the video or a visible image. The instream listener,
	 * then the display-ad listener, may take over the URL; the ad pauses either way, and if
	 * neither takes it a dialog asks the user. Accepting opens the URL in an external activity or
	 * an in-app web view, tracks the click and records the position so that focus or resumeLinear
	 * can seek back; declining resumes the ad.
	 */
	public void handleLinearClick() {
		if(linearMenuListener != null && currentAd.getLinearMenu() != null && currentAd.getLinearMenu().size() > 0) {
			linearMenuListener.onFadeLinearMenu();
		}
		else {
			if(currentAd.getClickThrough().length() > 0 && adView != null && (adView.getCurrentPosition() > 0 || (imageView != null && imageView.isShown()))) {
				boolean external = (rListener != null && currentAd != null)
						? rListener.handleClickThru(currentAd.getClickThrough())
						: false;
				if(external == false) {
					external = (darListener != null && currentAd != null)
							? darListener.handleClickThru(currentAd.getClickThrough())
							: false;
				}
				if(linearListener != null) {
					linearListener.onPauseLinear();
				}

				if (external == false) {
					OISdialogView dialogView = new OISdialogView(config);
					dialogView.setClickListener(new OISdialogView.OISdialogClickListener() {
						@Override
						public void onClick(boolean urlAccepted) {
							if (urlAccepted) {

								if (config.isOpenClickThruExternal()) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(currentAd.getClickThrough()));
									// FLAG_ACTIVITY_NEW_TASK is needed because the stored context
									// need not be an Activity.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									getContext().startActivity(intent);
								}
								else {
									webView = new OISwebView(context);
									if (config.getClickThruView() != null) {
										config.getClickThruView().addView(webView, 5000, 5000);
									}
									else {
										adHolder.addView(webView,5000,5000);
									}
									webView.setCloseListener(new OISwebView.CloseListener() {
										@Override
										public void onClose() {
											if (webView != null) {
												if (config.getClickThruView() != null) {
													config.getClickThruView().removeView(webView);
												}
												else {
													adHolder.removeView(webView);
												}												
												webView.removeAllViews();
												webView.hide();
												webView = null;
											}
											if (linearListener != null) {
												linearListener.onResumeLinear();
											}
										}
									});
									webView.touch(currentAd.getClickThrough());
								}

								// TRACKING: CLICK
								currentAd.callTracker("click");
								
								setResumeAdOnFocus(true);

							}
							else {
								if (linearListener != null) {
									linearListener.onResumeLinear();
								}
							}
						}
					});
					dialogView.show();
				}
			}
		}
	}

	/**
	 * Runs the same click-through flow for overlays, but pauses and resumes the content through
	 * the instream listener instead of the ad, and closes the overlay after an accepted click.
	 */
	public void handleNonLinearClick() {
		if (currentAd.getClickThrough().length() > 0) {
			boolean external = (rListener != null && currentAd != null)
					? rListener.handleClickThru(currentAd.getClickThrough())
					: false;

			if(external == false) {
				external = (darListener != null && currentAd != null)
						? darListener.handleClickThru(currentAd.getClickThrough())
						: false;
			}

			if (external == false) {

				if (rListener != null) {
					rListener.pauseContent(true);
				}

				OISdialogView dialogView = new OISdialogView(config);
				dialogView.setClickListener(new OISdialogView.OISdialogClickListener() {
					@Override
					public void onClick(boolean urlAccepted) {
						if (urlAccepted) {

							if (config.isOpenClickThruExternal()) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(currentAd.getClickThrough()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getContext().startActivity(intent);
							}
							else {
								webView = new OISwebView(context);
								if (config.getClickThruView() != null) {
									config.getClickThruView().addView(webView,5000,5000);
								}
								else {
									adHolder.addView(webView,5000,5000);
								}
								webView.setCloseListener(new OISwebView.CloseListener() {
									@Override
									public void onClose() {
										if (webView != null) {
											if (config.getClickThruView() != null) {
												config.getClickThruView().removeView(webView);
											}
											else {
												adHolder.removeView(webView);
											}
											webView.removeAllViews();
											webView.hide();
											webView = null;
										}
										if (rListener != null) {
											rListener.pauseContent(false);
										}
									}
								});
								webView.touch(currentAd.getClickThrough());
							}

							// TRACKING: CLICK
							currentAd.callTracker("click");

							if (nonLinearListener != null) {
								nonLinearListener.onCloseOverlay();
							}

						}
						else {
							if (rListener != null) {
								rListener.pauseContent(false);
							}
						}
					}
				});
				dialogView.show();

			}

		}
	}

	public String getState() {
		return state;
	}

	/**
	 * Selects a slot and starts its first ad. A preroll marks a new content run: counters, content
	 * position and duration reset, midrolls are built again on the next duration update, and any
	 * open web view closes. Only preroll, postroll and overlay load a queue here; for a midroll,
	 * setCurrentMidrollAt must fill current first, or the previous queue is used.
	 */
	public void setCurrentAdSlot(String adSlot) {
		this.adSlot = adSlot;

		if (adSlot.equals("preroll")) {
			resetAdCounter();
			contentPosition = 0;
			contentDuration = 0;
			config.setMidrollInit(false);
			if(webView != null) {
				webView.close();
			}
			current = config.getPreroll();
		}
		else if (adSlot.equals("postroll")) {
			current = config.getPostroll();
		}
		else if (adSlot.equals("overlay")) {
			current = config.getOverlay();
		}
		setCurrentAd(adSlot);
	}

	/**
	 * A preroll ad's reminder is kept so that the next overlay slot can show it.
	 */
	private void checkReminder() {
		// Check for present reminder and assign if available
		if (adSlot.equals("preroll") && currentAd.getReminder().length() > 0) {
			reminder = currentAd.getReminder();
		}		
	}

	/**
	 * Overlays show at once; linear ads start now only with autostart, otherwise the instream
	 * listener is told the ad is ready and startLinear begins it later.
	 */
	private void setStateAfterParsing() {		
		if(adSlot.equals("overlay")) {
			setState("overlay_min");
		}
		else {
			if (config.isLinearAutostart()) {
				setState("linear_play");
			}
			else {
				if (rListener != null) {
					rListener.linearPreparedToPlay();
				}
			}
		}
	}
	
	/**
	 * On a parse failure the state is still set, so "linear_play" finds nothing playable and moves
	 * on to the next ad.
	 */
	private void setStateAfterParsingError() {		
		if(adSlot.equals("overlay")) {
			setState("overlay_min");
		}
		else {
			setState("linear_play");
		}
	}

	/**
	 * Acts only when autostart is off, matching setStateAfterParsing, which has already started
	 * the ad otherwise.
	 */
	public void startLinear() {
		if (!config.isLinearAutostart()) {
			setState("linear_play");
		}
	}

	/**
	 * Pausing also flags the ad and records its position for resumeLinear; nothing happens without
	 * a linear listener.
	 */
	public void pauseLinear() {
		if (linearListener != null) {
			linearListener.onPauseLinear();
			setResumeAdOnFocus(true);
		}
	}

	/**
	 * Seeks back to the recorded position once and clears the flag, so a second call only resumes.
	 */
	public void resumeLinear() {
		if (linearListener != null) {
			linearListener.onResumeLinear();
		}
		if (isResumeAdOnFocus()) {
			resumeAdOnFocus = false;
			adView.seekTo(resumeAdOnPosition);
		}
	}

	/**
	 * Takes the next ad for the slot or ends the slot. The limit applies only to counted slots
	 * with a positive maximum: 2 played against a maximum of 2 stops the slot, while a maximum of
	 * 0 means no limit. An ad is taken when the queue is non-empty or an overlay has a saved
	 * reminder; a new OISad is then parsed and the method returns, leaving the parser callbacks to
	 * go on to setState. Otherwise the model goes idle and hands control back per slot: preroll
	 * starts content, midroll unpauses it, postroll ends it.
	 */
	public void setCurrentAd(String adSlot) {

		boolean reached = false;
		if (playedAds.containsKey(adSlot)) {
			if ((int)(playedAds.get(adSlot)) >= config.getMaxAdSlotsFor(adSlot) && config.getMaxAdSlotsFor(adSlot) > 0) {
				reached = true;
				OISlog.i("max ads per slot reached");
			}
		}

		// current must already be set, which setCurrentAdSlot or setCurrentMidrollAt does.
		if ((current.length > 0) || (adSlot.equals("overlay") && reminder.length() > 0)) {
			if (reached == false) {

				currentAd = new OISad();
				linearIsPrepaired = false;
				currentAd.setTrackingListener(tListener);
				currentAd.setParserListener(new OISvast2.ParserListener() {
					@Override
					public void onParseComplete() {
						if (rListener != null) {
							rListener.willShowAd();
						}
						if (darListener != null) {
							darListener.willShowAd();
						}
						checkReminder();
						setStateAfterParsing();
					}
					@Override
					public void onParseError() {
						if (rListener != null) {
							rListener.didFailLoad();
						}		
						if (darListener != null) {
							darListener.didFailLoad();
						}
						setStateAfterParsingError();
					}
				});

				// A saved reminder wins over the queue and is cleared so it is shown only once.
				if (adSlot.equals("overlay") && reminder.length() > 0) {
					currentAd.parseFromString(reminder, "NonLinearAds");
					reminder = "";
				}
				else {
					currentAd.parseFromUri(current[0]);
					String [] update = new String[current.length - 1];
					for(int i = 1; i < current.length; i++) {
						update[i-1] = current[i];
					}
					current = update;
				}

				return;
				
			}
		}

		setState("idle");

		if (adSlot.equals("preroll")) {
			if (rListener != null) {
				rListener.proceedStart();
			}
			if (nonLinearListener != null) {
				nonLinearListener.onStartOverlay();
			}

		}
		else if (adSlot.equals("midroll")) {
			if (rListener != null) {
				rListener.pauseContent(false);
				rListener.midrollIsActive(false);
			}
			if (nonLinearListener != null) {
				nonLinearListener.onStartOverlay();
			}
		}
		else if (adSlot.equals("postroll")) {
			if (nonLinearListener != null) {
				nonLinearListener.onSkipOverlay();
			}
			if (rListener != null) {
				rListener.proceedEnd();
			}
		}

		// The backdrop is hidden last, after the slot hand-off.
		backgroundView.setVisibility(View.INVISIBLE);

	}

	/**
	 * Converts milliseconds to whole seconds, e.g. 125,400 becomes 125 and 1,500 becomes 2, and
	 * builds the midroll schedule only on the first call after a preroll reset.
	 */
	public void setContentDuration(int duration) {
		contentDuration = (int)Math.round(duration / 1000.0);
		if (!config.isMidrollInit()) {
			config.initMidrolls(contentDuration);
		}
	}

	public void setContentPosition(int position) {
		contentPosition = (int)Math.round(position / 1000.0);
	}

	public boolean isContentPaused() {
		return contentPaused;
	}

	public void setContentPaused(boolean contentPaused) {
		this.contentPaused = contentPaused;
	}

	/**
	 * Reports 0 until both a position and a duration are known, so a position without a duration
	 * is never passed on.
	 */
	public int getContentPosition() {
		return (contentPosition > 0 && contentDuration > 0) ? contentPosition : 0;
	}

	/**
	 * Loads the queue for one midroll from config; call it before setCurrentAdSlot("midroll").
	 */
	public void setCurrentMidrollAt(int index) {
		this.current = config.getMidrollAt(index);
	}

	public OISad getCurrentAd() {
		return currentAd;
	}

	public OISoverlayAdView getOverlayView() {
		return overlayView;
	}

	public OISdisplayAdView getDisplayAdView() {
		return displayAdView;
	}

	public OISvpaidAdView getVpaidView() {
		return vpaidView;
	}

	public OIScloseButtonView getLinearCloseButton() {
		return linearCloseButton;
	}

	public OIScloseButtonView getNonLinearCloseButton() {
		return nonLinearCloseButton;
	}

	public CloseButtonListener getCloseButtonListener() {
		return closeButtonListener;
	}

	public OISlinearAdView getAdView() {
		return adView;
	}
	
	public OISlinearImageView getImageView() {
		return imageView;
	}

	public OISwebView getWebView() {
		return webView;
	}

	public OIScountdownView getCountdownView() {
		return countdownView;
	}

	public OISsponsorView getSponsorView() {
		return sponsorView;
	}

	public OISlinearMenuView getLinearMenuViewView() {
		return linearMenuView;
	}

	public OISconfig getConfig() {
		return config;
	}

	public int getAdViewHeight() {
		return adViewHeight;
	}

	public int getAdViewWidth() {
		return adViewWidth;
	}

	public static Context getContext() {
		return context;
	}

	public static OIS.OISdeviceIdSource getDeviceIdSource() {
		return OISconfig.getDeviceIdSource();
	}

	public OIStimer getLinearImageTimer() {
		return linearImageTimer;
	}

	public OISinstreamController.ResponseListener getResponseListener() {
		return rListener;
	}

	public String getCurrentAdSlot() {
		return adSlot;
	}

	public boolean getAdFullscreen() {
		return adFullscreen;
	}

	public View getBackgroundView() {
		return backgroundView;
	}

	public boolean isResumeAdOnFocus() {
		return resumeAdOnFocus;
	}

	/**
	 * Records the video's position whenever called, even with false, so adView must exist.
	 */
	public void setResumeAdOnFocus(boolean resumeAdOnFocus) {
		this.resumeAdOnFocus = resumeAdOnFocus;
		this.resumeAdOnPosition = this.adView.getCurrentPosition();
	}

	public RelativeLayout getAdHolder() {
		return adHolder;
	}

	public int getOffsetTop() {
		updateOffsets();
		return offsetTop;
	}
	
	public int getOffsetBottom() {
		updateOffsets();
		return offsetBottom;
	}
	
	/**
	 * Sums bar heights per edge, and any position other than "top" counts as bottom. E.g. a 40 px
	 * sponsor bar on top and a 30 px countdown bar below give 40 and 30. Heights come from
	 * laid-out text views, so they read 0 before layout.
	 */
	private void updateOffsets() {
		
		int offsetTop = 0;
		int offsetBottom = 0;

		if(sponsorView != null && config.isSponsorEnabled()) {
			int height = sponsorView.getTextView().getHeight();
			offsetTop += config.getSponsorBarPosition().equals("top") ? height : 0;
			offsetBottom += config.getSponsorBarPosition().equals("top") ? 0 : height;
		}
		if(countdownView != null && config.isCountdownEnabled()) {
			int height = countdownView.getTextView().getHeight();
			offsetTop += config.getCountdownBarPosition().equals("top") ? height : 0;
			offsetBottom += config.getCountdownBarPosition().equals("top") ? 0 : height;
		}

		this.offsetTop = offsetTop;
		this.offsetBottom = offsetBottom;

	}

	/**
	 * Implemented by the host to start, stop, pause and resume linear playback; the model calls it
	 * from clicks, closes and the end of an ad.
	 */
	public interface LinearListener {
		public void onStartLinear();
		public void onStopLinear();
		public void onPauseLinear();
		public void onResumeLinear();
	}

	public interface NonLinearListener {
		public void onStartOverlay();
		public void onCloseOverlay();
		public void onSkipOverlay();
	}

	/**
	 * Show and hide requests for the two close buttons; the model positions the buttons itself and
	 * leaves their visibility to this listener.
	 */
	public interface CloseButtonListener {
		public void onShowLinearCloseButton();
		public void onHideLinearCloseButton();
		public void onShowNonLinearCloseButton();
		public void onHideNonLinearCloseButton();
	}

	/**
	 * Receives total and position in milliseconds and a percent from 0 to 100 on each video poll
	 * or image tick while the countdown is enabled.
	 */
	public interface CountdownListener {
		public void onShowCountdown(int total, int position, int percent);
		public void onHideCountdown();
	}

	public interface SponsorListener {
		public void onShowSponsor();
		public void onHideSponsor();
	}

	public interface LinearMenuListener {
		public void onShowLinearMenu();
		public void onFadeLinearMenu();
		public void onHideLinearMenu();
	}

	/**
	 * onInitVpaid receives each new VPAID view before that view joins the holder.
	 */
	public interface VpaidListener {
		public void onInitVpaid(OISvpaidAdView vpaidView);
		public void onSkipVpaid();
		public void onStopVpaid();
	}

	public interface DisplayAdListener {
		public void onInitDisplayAd(OISdisplayAdView displayAdView);
		public void onHideDisplayAd();
	}

	/**
	 * Callback set named after VPAID ad events; the model only stores it and returns it through
	 * its setter and getter, leaving the calls to the code that holds the VPAID view.
	 */
	public interface VpaidInterfaceListener {
		// Triggered when the ad's creative is loaded.
		public void onAdLoaded();

		// Triggered when an error occurs
		public void onAdError(String message);

		// Triggered when impression is sent
		public void onAdImpression();

		// Triggered when the ad starts playing.
		public void onStartAd();

		// Triggered when the ad stops playing.
		public void onStopAd();

		// Triggered when the ads volume has changed.
		public void onAdVolumeChange();

		// Triggered when the ad has progressed to the first quartile.
		public void onAdVideoFirstQuartile();

		// Triggered when the ad has progressed to the midpoint.
		public void onAdVideoMidpoint();

		// Triggered when the ad has progressed to the third quartile.
		public void onAdVideoThirdQuartile();

		public void onAdVideoStart();

		public void onAdVideoComplete();

		// Triggered when the ad is clicked.
		public void onAdClickThru(String url, String id, boolean playerHandles);

		// Triggered when user clicks an interactive form
		public void onAdInteraction( String id );

		// Triggered when the ad's expanded state changes.
		public void onAdExpandedChange();

		// Triggered when the user accepts an invitation.
		public void onAdUserAcceptInvitation();

		// Called if user closes ad
		public void onAdUserClose();

		// Called if user minimizes ad
		public void onAdUserMinimize();

		// Triggered when ad skippable state changes
		public void onAdSkippableStateChange();

		// Triggered when the ad size changes.
		public void onAdSizeChange();

		public void onAdDurationChange();

		public void onAdRemainingTimeChange();

		public void updateAdSkippableState(boolean value);

		// Triggered when the ad linear mode changes
		public void updateAdLinear(boolean value);

		// Triggered when the ad expanded state changes
		public void updateAdExpanded(boolean value);

		// Triggered when the ad width changes
		public void updateAdWidth(int value);

		// Triggered when the ad height changes.
		public void updateAdHeight(int value);

		// Triggered when the ad duration changes.
		public void updateAdDuration(int value);

		// Triggered when the ad remaining time changes.
		public void updateAdRemainingTime(int value);

		public void setContentVidPlay();

		public void setContentVidPause();

		// Triggered when ad is skipped
		public void onSkipAd();
		
		// Triggered when ad sends logs
		public void onAdLog( String value );
		
		// Triggered when ad has started
		public void onAdPlaying();
		
		// Triggered when ad has paused
		public void onAdPaused();

	}

}
