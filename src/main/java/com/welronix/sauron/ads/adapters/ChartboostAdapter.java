/*
 * Adapts Chartboost's cached interstitials to the framework. The constructor initializes the
 * shared Chartboost instance on the UI thread and ties its onStart, onStop and onDestroy to the
 * application's lifecycle hooks, plus back-button handling. loadAd reports at once when an
 * interstitial is already cached; otherwise it asks Chartboost to cache one and polls through
 * listenForLoad. The delegate callbacks can settle the load before polling does, and the notified
 * flag and timeout counter coordinate the two paths. Display is driven by Chartboost callbacks:
 * willShowModalView before the show, then didShow, dismiss and close map to the remaining modal
 * notifications.
 */
package com.welronix.sauron.ads.adapters;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

public class ChartboostAdapter extends InterstitialAdAdapter implements
		LoadAdListener, ChartboostDelegate, ConcreteApplication.BackPressedInterruptionListener {

	/**
	 * Set once the current load has an outcome; it ends polling and limits shouldNotifyAdLoaded to
	 * a single true.
	 */
	private boolean notified;
	/**
	 * Number of polling checks in the current load that found no result.
	 */
	private int timeout;
	/**
	 * Created on the UI thread in didClickInterstitial, so delayed tasks run on that thread.
	 */
	Handler handler;

	/**
	 * Static: set by the first initialize that runs, so onStart and startSession are called once
	 * per loaded class.
	 */
	private static boolean calledStartSession = false;

	private static void initialize(final String appID,
			final String appSignature, final ChartboostAdapter delegate) {
		Runnable task = new Runnable() {
			public void run() {
				// After the session has started, a call without a delegate has nothing to register
				// and is skipped; calls with a delegate re-run onCreate to install it.
				if (calledStartSession && delegate == null)
					return;
				Chartboost.sharedChartboost().onCreate(
						ConcreteApplication.getConcreteApplication(), appID,
						appSignature, delegate);
				if (!calledStartSession) {
					calledStartSession = true;
					Chartboost.sharedChartboost().onStart(
							ConcreteApplication.getConcreteApplication());
					Chartboost.sharedChartboost().startSession();
				}
			}
		};
		ConcreteApplication.getConcreteApplication().runOnUiThread(task);
	}

	static {
		// Relaxes the StrictMode thread policy on the UI thread, only on API 9 or later where
		// StrictMode exists.
		if (Build.VERSION.SDK_INT >= 9) {
			Runnable runnable = new Runnable() {
				public @TargetApi(9) void run() {
					StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
				}
			};
			Director.runOnUiThread(runnable, false);
		}
	}

	private String appID;
	private String appSignature;
	private String adLocation;

	protected ChartboostAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint, true);
		appID = params.getString("appID");
		appSignature = params.getString("appSignature");
		adLocation = params.getString("adLocation");
		initialize(params.getString("appID"), params.getString("appSignature"),
				this);
		// Before each app start, onStart is posted to the main thread and then to the UI thread;
		// onStop and onDestroy run before stop and shutdown.
		ConcreteApplication.getConcreteApplication().runBeforeStart(
				new Runnable() {
					@Override
					public void run() {
						Director.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								Director.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Chartboost.sharedChartboost()
												.onStart(
														ConcreteApplication
																.getConcreteApplication());
									}
								}, false);
							}
						});
					}
				});
		ConcreteApplication.getConcreteApplication().runBeforeStop(
				new Runnable() {
					@Override
					public void run() {
						Chartboost.sharedChartboost().onStop(
								ConcreteApplication.getConcreteApplication());
					}
				});
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(
				new Runnable() {
					@Override
					public void run() {
						Chartboost
								.sharedChartboost()
								.onDestroy(
										ConcreteApplication
												.getConcreteApplication());
					}
				});
		ConcreteApplication.getConcreteApplication().addBackInterrupter(this);
	}

	@Override
	public boolean shouldInterruptOnBackPressed() {
		// The app interrupts back handling only when Chartboost reports that it handled the press.
		if (Chartboost.sharedChartboost().onBackPressed())
			return true;
		else
			return false;
	}

	@Override
	protected void showInterstitial() {
		if (!Chartboost.sharedChartboost().hasCachedInterstitial(adLocation)) {
			Sauron.logV("CS ChartboostAdapter: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		} else {
			willShowModalView();
			// didShowModalView follows from didShowInterstitial; hiding arrives later through
			// didDismissInterstitial and didCloseInterstitial.
			Chartboost.sharedChartboost().showInterstitial(adLocation);
		}
	}

	@Override
	protected void loadAd() {
		// Both are reset per load so state from an earlier load cannot end or skip this one.
		notified = false;
		timeout = 0;
		if (Chartboost.sharedChartboost().hasCachedInterstitial(adLocation)) {
			notified = true;
			loadedAd();
		} else {
			listenForLoad(this, 1000);
			Chartboost.sharedChartboost().cacheInterstitial(adLocation);
		}
	}

	@Override
	public String getType() {
		return "Chartboost";
	}

	@Override
	public boolean isAdLoaded() {
		return Chartboost.sharedChartboost().hasCachedInterstitial(adLocation);
	}

	@Override
	public boolean shouldNotifyAdLoaded() {
		// Returns true only on the first call after notified was cleared, and that call sets
		// notified, which also stops further polling.
		boolean result = true;
		if (notified)
			result = false;
		else
			notified = true;
		return result;
	}

	@Override
	public boolean shouldContinueChecking() {
		boolean result = false;
		if (!notified) {
			// Give up after 20 checks without a cached interstitial
			if (++timeout >= 20) {
				notified = true;
				timeout = 0;
				super.failedToLoadAd(null, false);
			} else
				result = true;
		}
		return result;
	}

	@Override
	public void didCacheInterstitial(String arg0) {
		notified = true;
		timeout = 0;
		loadedAd();
	}

	@Override
	public void didClickInterstitial(String arg0) {
		// Report the click and hide shortly afterwards on the UI thread
		ConcreteApplication.getConcreteApplication().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if (handler == null)
							handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								ChartboostAdapter.this.adClicked();
								ChartboostAdapter.this.didHideModalView();
							}
						}, 200);
					}
				});
	}

	@Override
	public void didCloseInterstitial(String arg0) {
		didHideModalView();
	}

	@Override
	public void didDismissInterstitial(String arg0) {
		willHideModalView();
	}

	@Override
	public void didFailToLoadInterstitial(String arg0) {
		notified = true;
		timeout = 0;
		failedToLoadAd(null, false);
	}

	@Override
	public void didShowInterstitial(String arg0) {
		didShowModalView();
	}

	@Override
	public boolean shouldDisplayInterstitial(String arg0) {
		return true;
	}

	@Override
	public boolean shouldRequestInterstitial(String arg0) {
		return true;
	}

	/**
	 * More-apps callbacks do nothing and refuse more-apps content, while interstitial requests and
	 * displays are always allowed.
	 */
	@Override
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}

	@Override
	public void didFailToLoadUrl(String url) {
		failedToLoadAd(url, false);
	}

	@Override
	public void didCacheMoreApps() {
	}

	@Override
	public void didClickMoreApps() {
	}

	@Override
	public void didCloseMoreApps() {
	}

	@Override
	public void didDismissMoreApps() {
	}

	@Override
	public void didFailToLoadMoreApps() {
	}

	@Override
	public void didShowMoreApps() {
	}

	@Override
	public boolean shouldDisplayLoadingViewForMoreApps() {
		return false;
	}

	@Override
	public boolean shouldDisplayMoreApps() {
		return false;
	}

	@Override
	public boolean shouldRequestMoreApps() {
		return false;
	}

}
