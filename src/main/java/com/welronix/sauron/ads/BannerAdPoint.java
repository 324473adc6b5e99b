/*
 * Manages one banner slot: it reads a refresh interval from config, keeps a container view that it
 * shows or hides, puts in whatever view the loading banner adapter provides, and asks for a fresh
 * ad on a timer while the slot is visible. Visibility is the AND of the caller's setViewOnScreen
 * flag and allowViewOnScreen, which the interstitial show and hide notifications turn off and on.
 * Each change of that combined state updates opacity and interaction, may request a fresh ad, and
 * reschedules the timer. The constructor sets maxBannerSize under the monitor and calls notify,
 * which wakes callers blocked in getMaxBannerSize.
 */
package com.welronix.sauron.ads;

import android.os.Handler;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.List;

public class BannerAdPoint extends AdPoint
{
    /**
     * Seconds between automatic refreshes, read from settings with a default of 60; a value of
     * zero or less means rescheduleRefreshTimer posts nothing.
     */
    float refreshInterval;
    /**
     * visible holds what the caller reported, while viewOnScreen holds the last combined state
     * applied, so updateViewOnScreen acts only when that state changes.
     */
    boolean visible;
    boolean viewOnScreen;
    AnchorAlignment adAlignment = AnchorAlignment.TOP_LEFT;
    /**
     * cancelTimers removes the posted refresh only while this is true.
     */
    private boolean refreshScheduled;
    
    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel the refresh that was
     * posted earlier.
     */
    private Runnable refreshRunnable = new Runnable() {
    	public void run() {
    		refreshTimerFired();
    	}
    };
    
    /**
     * Turned off while an interstitial is on screen.
     */
    boolean allowViewOnScreen = true;
    /**
     * Stays 0x0 until an adapter supplies a view to size it from.
     */
    View adContainer = new View();
    Size maxBannerSize;

    public BannerAdPoint(String name, int maxWidth, int maxHeight)
    {
        super(name);
        adContainer.setSize(0, 0);
        // Pairs with the wait in getMaxBannerSize.
        synchronized (this) {
            maxBannerSize = new Size(maxWidth, maxHeight);
            notify();
        }
        
        // Hide the banner while an interstitial is on screen.
        NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdWillShowNotification", "CSInterstitialAdWillShow", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdDidHideNotification", "CSInterstitialAdDidHide", null);
    }
    
    public BannerAdPoint(String name)
    {
        this(name, 100000, 100000);
    }
    
    @Override
    void doInitWithConfigurationData(Dictionary config)
    {
        // A null config is treated as empty, so the refresh interval falls back to its default of
        // 60.
        if (config == null) {
            config = Dictionary.EMPTY_DICTIONARY;
        }
        Dictionary requiredSettings = config.getDictionary("settings", true);
        refreshInterval = requiredSettings.getFloat("refreshInterval", 60);
        super.doInitWithConfigurationData(config);
    }
    
    public AnchorAlignment getAdAlignment()
    {
        return adAlignment;
    }

    public void setAdAlignment(AnchorAlignment adAlignment)
    {
        this.adAlignment = adAlignment;
    }
    
    public Size getMaxBannerSize()
    {
        // Re-checks after each wake-up; if the thread is interrupted, the method returns null
        // instead of a size.
        while (maxBannerSize == null) {
            // Only synchronize when the size isn't known yet.
            synchronized (this) {
                if (maxBannerSize == null) {
                    try {
                        Sauron.logV("Waiting for banner size to be initialized");
                        wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
        }
        return maxBannerSize;
    }
    
    /**
     * The ad view is what gets sized and positioned for the ad alignment.
     * @return The view containing all ad content. 
     */
    public com.welronix.ui.View getView()
    {
        return adContainer;
    }
    
    /**
     * Call this when the view appears or disappears on screen.
     * 
     * @param onScreen Set whether the ad is on screen. 
     */
    public void setViewOnScreen(boolean onScreen)
    {
    	// Stores the caller's flag; the state that takes effect also depends on allowViewOnScreen.
    	visible = onScreen;
    	updateViewOnScreen();
    }
    
    public boolean getViewOnScreen()
    {
    	return visible;
    }
    
    /**
     * Call this when an ad is refreshed or a new one is loaded.
     */
    void rescheduleRefreshTimer()
    {
    	// Cancels a pending refresh first so two are never posted together; with an interval of 60
    	// on a visible slot, the runnable is posted for 60000 ms.
    	if (refreshScheduled && timerScheduler != null) {
    		timerScheduler.removeCallbacks(refreshRunnable);
    	}
    	if (refreshInterval > 0f && viewOnScreen && allowViewOnScreen) {
    		Sauron.logV("Scheduling autorefresh in "+refreshInterval+" seconds");
    		refreshScheduled = true;
    		// The Handler is made on first use; setRefreshInterval and updateViewOnScreen post
    		// their calls to the UI thread.
    		if (timerScheduler == null) {
    			timerScheduler = new Handler();
    		}
    		timerScheduler.postDelayed(refreshRunnable, (long)(refreshInterval*1000));
    	}
    }
    
    void updateViewOnScreen()
    {
    	// For example, visible is true but an interstitial is showing: the result is false and the
    	// container goes to opacity 0 with interaction off.
    	boolean newViewOnScreen = visible && allowViewOnScreen;
        if (viewOnScreen != newViewOnScreen) {
            viewOnScreen = newViewOnScreen;
            adContainer.setOpacity(newViewOnScreen ? 1 : 0);
            adContainer.setInteractionEnabled(newViewOnScreen);

            // A fresh ad is requested only when the slot becomes visible and an adapter is already
            // current.
            if (newViewOnScreen && currentAdAdapter != null) {
                requestFreshAd();                
            }
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                public void run() {
                    rescheduleRefreshTimer();
                }
            });
        }
    }
    
    void setViewAllowedOnScreen(boolean allow)
    {
    	allowViewOnScreen = allow;
    	// The update runs on the main thread because it changes views.
    	Director.runOnMainThread(new Runnable()
        {
    	    public void run() {
    	        updateViewOnScreen();
    	    }    	   
        }); 
    }
    
    void interstitialAdWillShowNotification(Notification n)
    {
    	setViewAllowedOnScreen(false);
    }
    
    void interstitialAdDidHideNotification(Notification n)
    {
    	setViewAllowedOnScreen(true);
    }
    
    void refreshTimerFired()
    {
    	Sauron.logV("Refresh timer fired");
    	requestFreshAd();
    }

    public float getRefreshInterval()
    {
        return refreshInterval;
    }
    
    public void setRefreshInterval(float refreshInterval)
    {
        this.refreshInterval = refreshInterval;
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            public void run() {
                rescheduleRefreshTimer();
            }
        });
    }
    
    @Override
    void cancelTimers(Notification n)
    {
    	// timerScheduler can still be null if nothing was ever scheduled, so the flag guards the
    	// call.
    	if (refreshScheduled){
    		Sauron.logV("Canceling refresh timer.");
    		refreshScheduled = false;
    		timerScheduler.removeCallbacks(refreshRunnable);
    	}
    	super.cancelTimers(n);
    }
    
    @Override
    void restartTimers(Notification n)
    {
        rescheduleRefreshTimer();
    	super.restartTimers(n);
    }
    
    @Override
    void adReady(AdAdapter adapter)
    {
    	final BannerAdAdapter banner = (BannerAdAdapter)adapter;
    	Sauron.logV("Adapter reports banner ad ready: "+banner);
    	
    	// Only the adapter being loaded gets displayed; a ready report from any other adapter is
    	// only logged.
    	if (banner == loadingAdAdapter){
    		final android.view.View uiView = banner.getView();
    		final View csView;
    		// The native view takes priority; the concrete view is asked for only when there is no
    		// native view, so at most one of the two is non-null.
    		if (uiView == null) {
    		    csView = banner.getConcreteView();
    		} else {
    		    csView = null;
    		}
    		// The adapter reported an ad but gave no view, so the point moves on to the next
    		// adapter.
    		if (uiView == null && csView == null) {
    			Log.tagW("BannerAdPoint", "Adapter (%s) reported that an ad was loaded, but didn't actually provide an ad. Moving on to next adapter...", banner);
    			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
	    			public void run() {
	    				rolloverAds();
	    			}
    			});
    		} else {
    			final int uiViewWidth;
    			final int uiViewHeight;
    			if (uiView != null) {
    	    		try{
    	    			// Measured against the full screen size; if measuring throws, the
    	    			// exception is logged and the measured size is used anyway.
    	    			uiView.measure((int)Director.screenSize.width, (int)Director.screenSize.height);
    	    		} catch (Exception e){
    	    			Sauron.logV("Exception while trying to measure native ui view. Exception is:\n"+e);
    	    		}
    	    		
    	    		// Some networks' views don't measure; fall back to their desired or layout size.
    	    		if (uiView.getMeasuredWidth() == 0 && banner.getType().equals("InMobiBanner")){
    	    			uiViewWidth = banner.getDesiredAdWidth();
    	    			uiViewHeight = banner.getDesiredAdHeight();
    	    		} else if (uiView.getMeasuredWidth() == 0 && (banner.getType().equals("Tapjoy") || banner.getType().equals("Amazon"))){
                        uiViewWidth = uiView.getLayoutParams().width;
                        uiViewHeight = uiView.getLayoutParams().height;
    				} else {
    					uiViewWidth = uiView.getMeasuredWidth();
    					uiViewHeight = uiView.getMeasuredHeight();
    				}
    			} else {
    			    // Concrete views are sized later by sizeToFit, so these zeros are only
    			    // placeholders.
    			    uiViewWidth = 0;
    			    uiViewHeight = 0;
    			}
    			Director.runOnMainThread(new Runnable() {
    				public void run() {
    				    boolean alreadyHasAdView = false;
    				    List<View> subviews = adContainer.getSubviews();
    				    // If the existing subview is this same ad view, it is kept and not added
    				    // again; any other subview is removed.
    				    if (subviews.size() > 0) {
    				        View oldView = subviews.get(0);
    				        if (oldView == csView || (oldView instanceof NativeViewWrapper && ((NativeViewWrapper)oldView).getNativeView() == uiView)) {
    				            alreadyHasAdView = true;
    				        } else {
    				            oldView.removeFromParent();
    				        }
    				    }
    				    if (!alreadyHasAdView) {
    				        if (csView != null) {
    				            adContainer.addSubview(csView);
    				            adContainer.sizeToFit();
    				            alreadyHasAdView = true;
    				        } else {
    				            // A native view sizes the container first; its wrapper is added
    				            // after super.adReady, at the container's size.
    				            adContainer.setSize(uiViewWidth, uiViewHeight);
    				        }
	    					View superview = adContainer.getSuperview();
	    					// The container aligns within its superview, or within the screen when
	    					// it has no superview yet.
	    					Size sizeToAlign = superview != null ? superview.getSize() : Director.screenSize;
	    					adContainer.setPosition(AnchorAlignment.align(adAlignment, adContainer.getSize(), sizeToAlign));
    					}
    					// The previous adapter is unloaded only when a different adapter became
    					// ready.
    					if (banner != currentAdAdapter && currentAdAdapter != null){
    						((BannerAdAdapter)currentAdAdapter).doUnloadAd();
    					}
    					BannerAdPoint.super.adReady(banner);
    					if (!alreadyHasAdView) {
    					    if (uiView != null) {
        						NativeViewWrapper wrapper = new NativeViewWrapper(uiView);
        						wrapper.setSize(adContainer.getWidth(), adContainer.getHeight());
        						adContainer.addSubview(wrapper);
        					}
    					}
    					logEvent("Ad Displayed", banner.getType());
    				}
    			});
    			// The refresh countdown restarts because a new ad is now shown.
    			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
    				public void run() {
    					rescheduleRefreshTimer();
    				}
    			});
    		} // end of else (that view or concreteView exists)
    	} else {
    		Sauron.logV("Current ad refreshed itself while trying to load a different ad. Refreshed ad = "+banner);
    	}
	}
}
