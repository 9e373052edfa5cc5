/*
 * Lite edition of the main screen, built on the shared main activity. It swaps in lite fragments,
 * dialogs, layout and logos, and disables pausing, the overlay window and the trial countdown. It
 * also drives Appodeal banner and interstitial ads. onCreate initializes Appodeal, then after one
 * second wires the banner slot and its fallback upgrade banner. registerServiceReceiver decides
 * whether to show an upgrade dialog or an interstitial, using counters persisted in CachedPrefs
 * (ad_time, ad_errors, ad_sess_count, ad_show_count). It runs from onCreate on a fresh launch and
 * from onResume otherwise, and lastOrientation is kept across recreation so a rotation is not
 * counted as a new session.
 */
package com.belnevo.musix.lite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.InterstitialCallbacks;
import com.belnevo.musix.BootScheduler;
import com.belnevo.musix.FontTextView;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.MiscUtils;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.ThemeBinder;
import com.belnevo.musix.covergrid.InfoTrackFragment;
import com.belnevo.musix.dialogs.DialogManager;
import com.belnevo.musix.dialogs.TouchPromoDialogFragment;
import com.belnevo.musix.g.MenuItem;
import com.belnevo.musix.lite.billing.StubComponent;
import com.belnevo.musix.lite.dialogs.AdLackDialogPresenter;
import com.belnevo.musix.lite.dialogs.GoProDialog;
import com.belnevo.musix.lite.covergrid.PlayerControls;
import com.belnevo.musix.lite.preference.SettingsFragment;
import com.belnevo.musix.lite.folderstree.TreeViewListDemo;
import com.belnevo.musix.lite.player.FragmentPlayer;
import com.belnevo.musix.lite.player.ServicePlayer;
import com.belnevo.musix.lite.turn.FragmentTurn;
import com.belnevo.musix.lite.turn.TurnModelProvider;
import com.belnevo.musix.preference.CachedPrefs;

public class ActivityMain extends MainActivity {	
	
	@Override
	protected InfoTrackFragment createInfoFragment() {
		return createLiteComponentFactory();
	}
	
	@Override
	protected DialogManager createNavigationBar(Activity activity) {
		return createLitePromoPanel(activity);
	}

	protected PlayerControls createLiteComponentFactory() {
		return new PlayerControls();
	}
	
	protected AdLackDialogPresenter createLitePromoPanel(Activity activity) {
		return new AdLackDialogPresenter(activity);
	}
	
	/**
	 * When true, checkPirateApps shows nothing.
	 */
	public static boolean interstitialPending = false;

	@Override
	protected void pausePlayback() {
		// do not pause in lite
	}
	
	@Override
	protected void startStandOutWindow() {
		// do not start in lite
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!isOverlayVisible() && !FragmentTurn.bannerShown) {
		}
	}
	
	/**
	 * Instead of resetting menu state, the lite build shows the go-full-version dialog.
	 */
	@Override
	protected void resetMenuState() {
		GoProDialog dialog = new GoProDialog();
		dialog.setTitle(ResourceHelper.getStringId("full_version_only"));
		dialog.show(fragmentManager, "go_full_dialog");
	}
	
	@Override
	protected MenuItem getController() {
		// The menu entry offers the full version, using the disable-ads icon.
		return new com.belnevo.musix.g.MenuItem(ResourceHelper.getStringId("menu_try_full"), "lite_dialog_disable_ads_icon");
	}
	
	/**
	 * Set only when onCreate ran registerServiceReceiver on a fresh launch, so the onResume that
	 * follows skips a second run. onResume then clears it.
	 */
	boolean initialLaunch = false;
	
	@Override
	protected void askOverlayPermission() {
	}
	
	@Override
	protected void showMainLayout() {
		setContentView(ResourceHelper.getLayoutId("main_lite"));
	}
	
	@Override
	public long getRemainingTrialTime() {
		// The trial never runs out in lite.
		return Long.MAX_VALUE;
	}
	
	@Override
	protected void updateTrialLogo(ImageView topIndicator, long remainingTime) {
	}
	
	/**
	 * With a dimmer present, it shows the dimmer, waits 1 s, shows the interstitial, and hides the
	 * dimmer 1 s after that. Without one, the interstitial is shown at once.
	 */
	private void checkPirateApps() {
		if (!interstitialPending) {
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					if (dimmerLayout != null) {
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								dimmerLayout.setVisibility(View.GONE);
							}
						}, 1000);
					}
					Appodeal.show(currentActivity, Appodeal.INTERSTITIAL);					
				}
			};
			if (dimmerLayout != null) {
				dimmerLayout.setVisibility(View.VISIBLE);
				new Handler().postDelayed(runnable, 1000);
			} else {
				runnable.run();
			}
		}
	}

	
	private void registerServiceReceiver() {
		// Six hours in milliseconds: 1000 * 60 * 60 * 6 = 21,600,000.
		long interval = 1000 * 60 * 60 * 6;
		long startTimestamp = CachedPrefs.getInstance(this).getLong("ad_time", -1);
		adErrorCount = CachedPrefs.getInstance(this).getInt("ad_errors", 0);
		// On the very first run only the start time is stored; nothing is counted or shown.
		if (startTimestamp < 0) {
			CachedPrefs.getInstance(this).putLong("ad_time", System.currentTimeMillis());
			CachedPrefs.getInstance(this).flush();
		} else {
			// A stored time more than six hours ahead of now is moved to one second ago, so the
			// elapsed-time checks below pass.
			if (startTimestamp - System.currentTimeMillis() > interval) {
				startTimestamp = System.currentTimeMillis() - 1000;
			}
			final int showCount = CachedPrefs.getInstance(this).getInt("ad_show_count", 0);
			int orientationsCount = CachedPrefs.getInstance(this).getInt("ad_sess_count", 0);
			// A session counts when no orientation was recorded yet (0) or the orientation is
			// unchanged. Recreation after a rotation therefore does not raise ad_sess_count.
			boolean sessionCounted = lastOrientation == 0 || lastOrientation == currentActivity.getResources().getConfiguration().orientation;
			if (sessionCounted) {
				orientationsCount++; 
				CachedPrefs.getInstance(this).putInt("ad_sess_count", orientationsCount);
				CachedPrefs.getInstance(this).flush();
			}
			lastOrientation = currentActivity.getResources().getConfiguration().orientation;
			// An upgrade dialog appears on a multiple-of-5 show count, only at exactly 2 sessions.
			// For example, showCount 5 with sessions 2 shows it, while showCount 0 never does.
			// Flipping lite_toucher_promo makes the dialog alternate between the touch promo and
			// the go-pro dialog.
			if (sessionCounted && System.currentTimeMillis() - startTimestamp > 0 && showCount != 0 && showCount % 5 == 0 && orientationsCount == 2) {
				BootScheduler.getInstance(this).block();
				boolean tp = CachedPrefs.getInstance(this).getBoolean("lite_toucher_promo", false);
				if (tp) {
					new TouchPromoDialogFragment().show(fragmentManager, "toucher_promo_dialog");
				} else {
					GoProDialog dialog = new GoProDialog();
					dialog.setTitle(ResourceHelper.getStringId("full_version_only"));
					dialog.show(fragmentManager, "go_full_dialog");
				}
				CachedPrefs.getInstance(this).putBoolean("lite_toucher_promo", !tp);
			}
			// From the tenth counted session an interstitial is attempted. ad_sess_count is reset
			// only when an interstitial is actually shown, so every later session tries again
			// until one is.
			if (System.currentTimeMillis() - startTimestamp > 0 && orientationsCount > 9) {
				BootScheduler.getInstance(this).block();
				// Captured before any callback fires, so a failure callback does not show the
				// lack-of-ads dialog a second time in this session.
				final boolean errorLimitReached = adErrorCount > 10;
				if (errorLimitReached) {
					((AdLackDialogPresenter) playerController).showLackAdDialog();
				}
				// An already cached interstitial is shown after 3 s, and the callbacks below only
				// record the outcome.
				if (Appodeal.isLoaded(Appodeal.INTERSTITIAL) && adErrorCount <= 10) {
					rootLayout.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							checkPirateApps();
						}
					}, 3000);
					Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
						
						@Override
						public void onInterstitialLoaded(boolean isPrecache) {}
						
						@Override
						public void onInterstitialFailedToLoad() {
							adErrorCount++;
							CachedPrefs.getInstance(currentActivity).putInt("ad_errors", adErrorCount);
							CachedPrefs.getInstance(currentActivity).flush();
							Appodeal.setInterstitialCallbacks(null);
							if (adErrorCount > 10 && playerController != null && !errorLimitReached) {
								((AdLackDialogPresenter) playerController).showLackAdDialog();
							}
						}
						
						@Override
						public void onInterstitialShown() {
							Appodeal.setInterstitialCallbacks(null);
							// A successful show clears the error and session counters and
							// increments ad_show_count, which feeds the every-fifth-show dialog
							// check above.
							adErrorCount = 0;
							CachedPrefs.getInstance(currentActivity).putInt("ad_errors", adErrorCount);
							CachedPrefs.getInstance(currentActivity).putInt("ad_sess_count", 0);
							CachedPrefs.getInstance(currentActivity).putInt("ad_show_count", showCount + 1);
							CachedPrefs.getInstance(currentActivity).flush();
						}
						
						@Override
						public void onInterstitialClicked() {}
						
						@Override
						public void onInterstitialClosed() {
							// Closing hides the ad and unregisters the callbacks, so later events
							// from Appodeal are not handled here.
							Appodeal.hide(currentActivity, Appodeal.INTERSTITIAL);
							Appodeal.setInterstitialCallbacks(null);
						}
					});
				} else {
					// Nothing is cached yet, so showing waits for onInterstitialLoaded: it is
					// delayed 3 s while the root layout is hidden, otherwise immediate.
					Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
						
						@Override
						public void onInterstitialLoaded(boolean isPrecache) {
							if (rootLayout.getVisibility() != View.VISIBLE) {
								rootLayout.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										checkPirateApps();
									}
								}, 3000);
							} else {
								checkPirateApps();
							}
						}
						
						@Override
						public void onInterstitialFailedToLoad() {
							adErrorCount++;
							CachedPrefs.getInstance(currentActivity).putInt("ad_errors", adErrorCount);
							CachedPrefs.getInstance(currentActivity).flush();
							// The callbacks stay registered after a failure so a later load can
							// still show the ad. They are dropped only once errors exceed 10.
							if (adErrorCount > 10) {
								Appodeal.setInterstitialCallbacks(null);
							}
						}
						
						@Override
						public void onInterstitialShown() {
							Appodeal.setInterstitialCallbacks(null);
							adErrorCount = 0;
							CachedPrefs.getInstance(currentActivity).putInt("ad_errors", adErrorCount);
							CachedPrefs.getInstance(currentActivity).putInt("ad_sess_count", 0);
							CachedPrefs.getInstance(currentActivity).putInt("ad_show_count", showCount + 1);
							CachedPrefs.getInstance(currentActivity).flush();
						}
						
						@Override
						public void onInterstitialClicked() {}
						
						@Override
						public void onInterstitialClosed() {
							Appodeal.hide(currentActivity, Appodeal.INTERSTITIAL);
							Appodeal.setInterstitialCallbacks(null);
						}
					});
				}
			}
		}
	}

	
	/**
	 * Mirrors the persisted ad_errors count. Above 10, cached interstitials are skipped and the
	 * lack-of-ads dialog is shown.
	 */
	int adErrorCount = 0;
	/**
	 * 0 means no orientation recorded yet; otherwise it holds the Configuration orientation seen
	 * on the previous check.
	 */
	int lastOrientation = 0;
	
	RelativeLayout dimmerLayout;
	
	static BannerView bannerOverlay; 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Repeats the lookup until no view with this id remains under bannerView, detaching each
		// one from its parent. Any exception leaves bannerOverlay null and ends the loop.
		do {
			bannerOverlay = null;
			try {
				bannerOverlay = (BannerView) bannerView.findViewById(1233);
				if (bannerOverlay != null) {
					((ViewGroup) bannerOverlay.getParent()).removeView(bannerOverlay);
				}
			} catch (Exception e) {}
		} while (bannerOverlay != null);
		try {			
			// lastOrientation is stored under the ad_sess_count key, and onCreate reads it back
			// under the same key.
			outState.putInt("ad_sess_count", lastOrientation);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared so showSettingsFragment does not commit a fragment transaction after state has
		// been saved, which Android rejects.
		resumed = false;
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void layoutSidebar() {
		// hide the logos when the sidebar is too short to fit them
		float h = rootLayout.getHeight() - currentActivity.getResources().getDimension(ResourceHelper.getDimenId("banner_height"));
		float w = currentActivity.getResources().getDimension(ResourceHelper.getDimenId("sidebar_width"));
		float y = MiscUtils.dpToPx(160, currentActivity);
		y += w + MiscUtils.dpToPx(10, currentActivity);
		Drawable bg = ResourceHelper.getDrawable2("sidebar_btn_menu");
		// The menu button is scaled to the sidebar width by its aspect ratio, minus 10 dp. For
		// example, a 100x50 drawable at width 80 px adds 40 px less 10 dp.
		y += (float) bg.getMinimumHeight() / bg.getMinimumWidth() * w - MiscUtils.dpToPx(10, currentActivity);
		y += MiscUtils.dpToPx(135, currentActivity);
		Drawable logo = ResourceHelper.getDrawable2("logo");
		float logoWidth = w - MiscUtils.dpToPx(7, currentActivity);
		float logoHeight = (float) logo.getMinimumHeight() / logo.getMinimumWidth() * logoWidth;
		// Only 60% of the main logo's scaled height is counted against the space.
		float logoShare = 0.6f * logoHeight;
		logo = ResourceHelper.getDrawable2("settings_selector");
		float settingsHeight = (w - MiscUtils.dpToPx(3, currentActivity)) * ((float) logo.getMinimumHeight() / logo.getMinimumWidth()) - MiscUtils.dpToPx(10, currentActivity);
		logoHeight = ResourceHelper.getDrawable2("logo_lite").getIntrinsicHeight();
		y += settingsHeight;
		float proMarketStampHeight = 0;
		// This check, which includes the main logo share, is stricter than the one below. For
		// example, with y=500, logoShare=60, logoHeight=40 and h=580, 600 > 580 hides the main
		// logo, but 540 keeps the logo type.
		if (y + logoShare + logoHeight + proMarketStampHeight > h) {
			MainActivity.logoVisible = false;
			if (layoutRoot != null) {
				ImageView logoStamp = (ImageView) layoutRoot.findViewById(ResourceHelper.getViewId("left_panel_logo"));
				if (logoStamp != null) {
					logoStamp.setVisibility(View.GONE);
				}
			}
			if (leftPanel != null) {
				ImageView logoStamp = (ImageView) leftPanel.findViewById(ResourceHelper.getViewId("right_panel_logo"));
				if (logoStamp != null) {
					logoStamp.setVisibility(View.GONE);
				}
			}
		}
		if (y + logoHeight + proMarketStampHeight > h) {
			MainActivity.showLogoType = false;
			if (layoutRoot != null) {
				ImageView logoStamp = (ImageView) layoutRoot.findViewById(ResourceHelper.getViewId("left_panel_logo_type"));
				if (logoStamp != null) {
					logoStamp.setVisibility(View.GONE);
				}
			}
			if (leftPanel != null) {
				ImageView logoStamp = (ImageView) leftPanel.findViewById(ResourceHelper.getViewId("right_panel_logo_type"));
				if (logoStamp != null) {
					logoStamp.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected long updatePanelLogos(ImageView mainLogo, ImageView controlsLogo, int t, long trialLogoElapsedTime) {
		if (controlsLogo != null) {
			controlsLogo.setImageDrawable(ResourceHelper.getDrawable2("logo_lite"));
			if (MainActivity.showLogoType) {
				controlsLogo.setVisibility(View.VISIBLE); 
			} else {
				controlsLogo.setVisibility(View.GONE);
			}
		}
		if (mainLogo != null) {
			mainLogo.setImageDrawable(ResourceHelper.getDrawable2("logo_lite"));
			if (MainActivity.showLogoType) {
				mainLogo.setVisibility(View.VISIBLE);
			} else {
				mainLogo.setVisibility(View.GONE);
			}
		}
		
		// Sets the player fragment's static logo path for views created later, and rebinds the
		// logo view if it already exists.
		FragmentPlayer.logoPath =  "logo_lite";
		if (FragmentPlayer.logoView != null) {
			ThemeBinder.bindImageDrawable(FragmentPlayer.logoView, FragmentPlayer.logoPath);
		}
		return -1;
	}

	@Override
	protected void updateProLogo(ImageView proMarketStamp) {
		
	}
	
	/**
	 * Static, so it can be called without an instance; it uses the shared static fragmentManager.
	 */
	public static void showGoFullVersionDialog() {		
		GoProDialog dialog = new GoProDialog();
		dialog.setTitle(ResourceHelper.getStringId("full_version_only"));
		dialog.show(fragmentManager, "go_full_dialog");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The lite page classes and background name are assigned before super.onCreate runs.
		FragmentTurn.tabFragmentClass = TurnModelProvider.class;
		libraryPageClass = com.belnevo.musix.lite.audiolibscreen.Fragment1.class;
		playerPageClass = FragmentPlayer.class;
		queuePageClass = FragmentTurn.class;
		backgroundName = "lite_background_load";
		initialLaunch = false;
		Appodeal.setTesting(false);
		// Auto-caching is off for all three ad types during initialization. Banner and
		// interstitial caching are switched back on after super.onCreate, while non-skippable
		// video stays off.
		Appodeal.setAutoCache(Appodeal.NON_SKIPPABLE_VIDEO, false);
		Appodeal.setAutoCache(Appodeal.BANNER_VIEW, false);
		Appodeal.setAutoCache(Appodeal.INTERSTITIAL, false);
		Appodeal.initialize(this, MusixLiteApplication.appodealAppKey, Appodeal.NON_SKIPPABLE_VIDEO | Appodeal.BANNER_VIEW | Appodeal.INTERSTITIAL);
		super.onCreate(savedInstanceState);
		Appodeal.setAutoCache(Appodeal.BANNER_VIEW, true);
		Appodeal.setAutoCache(Appodeal.INTERSTITIAL, true);
		instance = this;
		MainActivity.instance = this;

		dimmerLayout = (RelativeLayout) findViewById(ResourceHelper.getViewId("main_dimmer_rl"));
		ThemeBinder.bindIndeterminateDrawable((ProgressBar) findViewById(ResourceHelper.getViewId("main_pb")), "custom_spinner");
		
		// A recreated activity restores lastOrientation and leaves the ad check to onResume. A
		// fresh launch runs the check here and sets initialLaunch.
		if (savedInstanceState != null) {
			lastOrientation = savedInstanceState.getInt("ad_sess_count", 0);
		} else {
			initialLaunch = true;
			registerServiceReceiver();
		}
		
		// After 1 s, the banner slot is looked up in the root layout's parent. pendingRunnable is
		// prepared to reveal the banner container and, 500 ms later, send playerHandler a message
		// whose obj is int[]{19}.
		rootLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				bannerView = (BannerView) ((RelativeLayout) rootLayout.getParent()).findViewById(ResourceHelper.getViewId("banner_place"));
				pendingRunnable = new Runnable() {
					
					@Override
					public void run() {
						((ViewGroup) bannerView.getParent()).setVisibility(View.VISIBLE);
						bannerView.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (playerHandler != null) {
									Message msg = new Message();
									msg.obj = new int [] {19};
									playerHandler.sendMessage(msg);
								}
							}
							
						}, 500);
					}
				};
				// The default banner is a themed fallback promoting the full version. Tapping it
				// opens the store listing, and if no activity can handle that, the exception is
				// only printed.
				LinearLayout banner = (LinearLayout) ((ViewGroup) bannerView.getParent()).findViewById(ResourceHelper.getViewId("default_banner"));
				ImageView ivLightLogoPro = (ImageView) banner.findViewById(ResourceHelper.getViewId("ivLightLogoPro"));
				ThemeBinder.bindImageDrawable(ivLightLogoPro, "lite_dialog_logo_pro");
				FontTextView tvLiteBannerMainText = (FontTextView) banner.findViewById(ResourceHelper.getViewId("tvLiteBannerMainText"));
				ThemeBinder.bindFontTextView(tvLiteBannerMainText, "LiteBannerMainText");
				FontTextView tvLiteBannerSecondText = (FontTextView) banner.findViewById(ResourceHelper.getViewId("tvLiteBannerSecondText"));
				ThemeBinder.bindFontTextView(tvLiteBannerSecondText, "LiteBannerSecondText");
				banner.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.belnevo.musix"));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				Appodeal.setBannerViewId(ResourceHelper.getViewId("banner_place"));
		        // The container is revealed right away only while the root layout is visible.
		        if (rootLayout.getVisibility() == View.VISIBLE) {
		        	((ViewGroup) bannerView.getParent()).setVisibility(View.VISIBLE);
		        }
				Appodeal.show(currentActivity, Appodeal.BANNER_VIEW);
			}
		}, 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!initialLaunch) {
			registerServiceReceiver();
		}
		Appodeal.onResume(this, Appodeal.BANNER_VIEW);
		initialLaunch = false;
	}
	
	BannerView bannerView;

	@Override
	protected void openFolders() {
		startActivity(new Intent(currentActivity, TreeViewListDemo.class));
	}
	
	@Override
	protected void startLoader() {
		backgroundLoader = new StubComponent();
	}
	
	@Override
	protected void bindPlayerService() {
		// On API 26 and later the service is started with startForegroundService, which requires
		// the service to call startForeground promptly. It is then also bound with
		// BIND_AUTO_CREATE.
		if (Build.VERSION.SDK_INT >= 26) {
			startForegroundService(new Intent(currentActivity, ServicePlayer.class));
		} else {
			startService(new Intent(currentActivity, ServicePlayer.class));
		}
		bindService(new Intent(this, ServicePlayer.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDestroy() {
		// The banner is hidden before the activity is torn down.
		Appodeal.hide(this, Appodeal.BANNER_VIEW);
		super.onDestroy();
	}
	

	
	@Override
	protected void showSettingsFragment() {
		// Only while resumed: sets reset mode, shows the container and adds the settings fragment
		// with custom animations on the back stack, so Back pops it.
		if (resumed) {
			inResetMode = true;
			mainContainer.setVisibility(View.VISIBLE);
			getFragmentManager().beginTransaction()
	        .setCustomAnimations(ResourceHelper.getAnimatorId("pop_enter_prefs"), ResourceHelper.getAnimatorId("pop_exit_prefs"), ResourceHelper.getAnimatorId("enter_prefs"), ResourceHelper.getAnimatorId("exit_prefs"))
	        .add(ResourceHelper.getViewId("main_container"), SettingsFragment.disableBtOptionsForLastfm(), "mSettingsFragment")
	        .addToBackStack(null)
	        .commit();
			updateOtherButtons();
			if (menuPopup != null) {
				menuPopup.dismiss();
			}
		}
	}
}
