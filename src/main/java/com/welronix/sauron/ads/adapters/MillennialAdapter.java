/*
 * Wraps a Millennial MMAdView as a banner ad. The constructor picks the key and the ad size. The
 * first loadAd builds the view, fills its meta values with size and user info, makes this adapter
 * its listener and asks for an ad; later refreshes go through loadFreshBannerAd. Listener
 * callbacks pass loads, failures and clicks to the base adapter. Overlay callbacks send
 * modal-shown notices, and a runnable registered to run before focus returns sends the matching
 * hide notices. After each returned ad, the previously remembered visible WebView is removed once
 * a newer one appears.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;
import android.webkit.WebView;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

public class MillennialAdapter extends BannerAdAdapter implements MMAdView.MMAdListener {

	/**
	 * Null when sample ads are off and the parameters have no "key"; loadAd then reports a failure
	 * without ever creating a view.
	 */
	private String apid;
	
	/**
	 * Package-visible and incremented by MillennialInterstitialAdapter too, so every MMAdView made
	 * by either adapter gets a distinct view id.
	 */
	static int MMAdViewID = 1897808289;
	private MMAdView mmAdView;
	private WebView oldView;
	private Size adSize;
	
	/**
	 * Static, so the value written by the most recently constructed adapter applies to every
	 * instance; true when either screen side is at least 1024.
	 */
	private static boolean supportsLeaderboardBanners;
	
	protected MillennialAdapter(Dictionary parameters, AdPoint adPoint) {
				super(parameters, adPoint);
		apid = Sauron.shouldLoadSampleAds() ? "28911" : parameters.getString("key");
		
		supportsLeaderboardBanners = Director.screenSize.width >= 1024 || Director.screenSize.height >= 1024;
		// The "adSize" parameter overrides the default; supportsLeaderboardBanners must already be
		// set here because getDefaultAdSize reads it.
		adSize = parameters.getSize("adSize", getDefaultAdSize((BannerAdPoint)adPoint));
	}

	public String getType() {
		return "Millennial";
	}

	public View getView() {
		return mmAdView;
	}

	/**
	 * Tries sizes from largest to smallest and returns the first that fits the point's maximum.
	 * Example: a max of 500x70 on a screen under 1024 skips 728x90 and gets 480x60; a max of
	 * 320x50 yields 320x53; anything smaller gets 300x50.
	 */
	private Size getDefaultAdSize(BannerAdPoint adPoint) {
		Size maxSize = adPoint.getMaxBannerSize();
		if (supportsLeaderboardBanners
				&& maxSize.width >= 728
				&& maxSize.height >= 90)
			return new Size(728, 90);
		if (maxSize.width >= 480
				&& maxSize.height >= 60)
			return new Size(480, 60);
		if (maxSize.width >= 320
				&& maxSize.height >= 50)
			return new Size(320, 53);
		return new Size(300, 50);
		
	}
	
	@Override
	protected void loadAd() {
		Sauron.logV ("CS Millennial: Loading ad!");
		// Passes true as the second argument, unlike MMAdFailed, which passes false.
		if (apid == null) {
			super.failedToLoadAd(null, true);
			return;
		}
		// The view is built and requested only on the first call; once it exists this method does
		// nothing, and refreshes go through loadFreshBannerAd.
		if (mmAdView == null) {
	   		mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMBannerAdTop", -1);
	   		mmAdView.setId(MMAdViewID++); // Each MMAdView gets a unique id
	   		
	   		mmAdView.setIgnoresDensityScaling(true);
	   		Hashtable<String, String> metaValues = new Hashtable<String, String>();
            // User info goes in first, so the width and height keys written next always come from
            // adSize.
            setupRequestWithUserInfo(metaValues, mmAdView);
            metaValues.put("width", String.valueOf(adSize.width));
            metaValues.put("height", String.valueOf(adSize.height));
	        int height = (int)adSize.height;
	        mmAdView.setMinimumWidth((int)adSize.width);
	        mmAdView.setMinimumHeight(height);
            mmAdView.setMetaValues(metaValues);
	        mmAdView.setListener(this);
	        // mmAdView is non-null at this point, so this goes straight to callForAd rather than
	        // back into loadAd.
	        loadFreshBannerAd();
		}
		
	}

    /**
     * Turns UserInfoHelper fields into Millennial meta keys, skipping each field that is null (age
     * when 0). It is public static so the interstitial adapter can reuse it.
     */
    public static void setupRequestWithUserInfo(Hashtable<String, String> metaValues, MMAdView adView) {
        if(UserInfoHelper.getGender() != null) {
        	// Any non-null gender other than "male", ignoring case, is sent as "female".
        	if(UserInfoHelper.getGender().toLowerCase().equals("male")) {
                metaValues.put("gender", "male");
            } else {
                metaValues.put("gender", "female");
            }
        }
        if(UserInfoHelper.getAge() != 0) {
            metaValues.put("age", Integer.toString(UserInfoHelper.getAge()));
        }
        if (UserInfoHelper.getPolitical() != null) {
        	String pol = UserInfoHelper.getPolitical().toLowerCase();
        	// The first matching substring wins in this order, so "liberal republican" maps to
        	// republican; unmatched non-null text becomes "other".
        	if (pol.contains("republican"))
        		metaValues.put("politics", "republican");
        	else if (pol.contains("democrat"))
        		metaValues.put("politics", "democrat");
        	else if (pol.contains("conservative"))
        		metaValues.put("politics", "conservative");
        	else if (pol.contains("moderate"))
        		metaValues.put("politics", "moderate");
        	else if (pol.contains("liberal"))
        		metaValues.put("politics", "liberal");
        	else if (pol.contains("independent"))
        		metaValues.put("politics", "independent");
        	else 
        		metaValues.put("politics", "other");
        }
        if (UserInfoHelper.getMaritalStatus() != null) {
        	String status = UserInfoHelper.getMaritalStatus().toLowerCase();
        	// Only exact matches after lowercasing count; an unlisted status such as "widowed"
        	// adds no marital key.
        	if (status.equals("single"))
        		metaValues.put("marital", "single");
        	else if (status.equals("in a relationship")
        			|| status.equals("married")
        			|| status.equals("in an open relationship")
        			|| status.equals("in a civil union")
        			|| status.equals("in a domestic partnership"))
        		metaValues.put("marital", "relationship");
        	else if (status.equals("engaged"))
        		metaValues.put("marital", "engaged");
        	else if (status.equals("divorced"))
        		metaValues.put("marital", "divorced");
        }
        if (UserInfoHelper.getEducation() != null) {
        	// Items are compared without trimming, so in "college, high school" the second item "
        	// high school" does not match. College outranks high school: "high school,college"
        	// gives "somecollege".
        	String[] edStatus = UserInfoHelper.getEducation().split(","); //Comma separated values
        	boolean hasCollege = false;
        	boolean hasHighSchool = false;
            for (String status: edStatus) {
            	if (status.toLowerCase().equals("college"))
            		hasCollege = true;
            	if (status.toLowerCase().equals("high school"))
        			hasHighSchool = true;
            }
        	metaValues.put("education", hasCollege ? "somecollege" : hasHighSchool ? "highschool" : "unknown");
        	
        }
        if (UserInfoHelper.getInterests() != null) {
        	metaValues.put("keywords", UserInfoHelper.getInterests());
        }
        // adView may be null; the location is sent only when a view is given.
        if (adView != null && UserInfoHelper.getLocation() != null) {
            adView.updateUserLocation(UserInfoHelper.getLocation());
        }
    }
	
	@Override
	protected void unloadAd() {
		// Detaches the listener so later callbacks no longer reach this adapter; the next loadAd
		// builds a fresh view.
		mmAdView.setListener(null);
		mmAdView = null;
		
	}

	@Override
	protected void loadFreshBannerAd() {
		if (mmAdView == null)
			loadAd();
		else {
			Sauron.logV ("CS Millennial: Requesting Ad");
			mmAdView.callForAd();
		}
	}

	/**
	 * Created once and reused; resumeListenerAdded stops it from being registered twice, and
	 * showingModalAd is true while an overlay is taken to be open.
	 */
	private Runnable onResumeListener;
	private boolean resumeListenerAdded;
	private boolean showingModalAd;
	/**
	 * Sends the shown notices at once, then registers a one-shot runnable to run before focus
	 * returns. That runnable sends the hide notices, clears the flag and unregisters itself. Both
	 * the click and overlay-launched callbacks call this, and the guard keeps it to a single
	 * registration.
	 */
	private void beganShowingModalAd() {
		this.willShowModalView();
		this.didShowModalView();
		
		showingModalAd = true;
		if (!resumeListenerAdded) {
			Sauron.logV ("CS Millennial: Adding resume listener");
			resumeListenerAdded = true;
			if (onResumeListener == null)
				onResumeListener = new Runnable() {
					public void run() {
						if (showingModalAd) {
							Sauron.logV ("CS Millennial: Resumed from overlay");
							showingModalAd = false;
							willHideModalView();
							didHideModalView();
							ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
							resumeListenerAdded = false;
						}
					}
				};
			ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
		}
	}
	public void MMAdClickedToOverlay(MMAdView view) {
		Sauron.logV ("CS Millennial: Clicked to overlay");
		adClicked();
		beganShowingModalAd();
	}

	public void MMAdFailed(MMAdView view) {
		Sauron.logV ("CS Millennial: Ad failed");
		failedToLoadAd(null, false);
	}

	public void MMAdOverlayLaunched(MMAdView view) {
		Sauron.logV ("CS Millennial: Overlay launched");
		beganShowingModalAd();
	}

	public void MMAdRequestIsCaching(MMAdView view) {
		Sauron.logV ("CS Millennial: Request is caching");
	}

	public void MMAdCachingCompleted(MMAdView view, boolean success) {
		Sauron.logV ("CS Millennial: Caching completed");
	}

	public void MMAdReturned(MMAdView view) {
		Sauron.logV ("CS Millennial: Ad returned");
		// Stale WebViews are pruned before the base adapter is told the ad loaded.
		cleanUpExtraMMViews();
		super.loadedAd();
		
	}
	
	/* Remembers the visible WebView of the ad view. When a new visible WebView shows up, the remembered one
	 * is removed and the new one is remembered instead, so that it is removed when the next one comes.
	 */
	private void cleanUpExtraMMViews() {
		WebView newView = null;
		int count = mmAdView.getChildCount();
		if (oldView == null) { // First time
			for (int i = 0; i < count; i++) {
				View view = mmAdView.getChildAt(i);
				if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
					oldView = (WebView)view;
					break;
				}
			}
		} else {
			for (int i = 0; i < count; i++) {
				View view = mmAdView.getChildAt(i);
				// The remembered view is excluded, so only a different visible WebView counts as
				// new; until one appears nothing is removed.
				if (view instanceof WebView && view.getVisibility() == View.VISIBLE && oldView != view) {
					newView = (WebView)view;
					break;
				}
			}
			if (newView != null) { 
				Sauron.logV("CS Millennial: Cleaning up after Millennial; Removing old WebViews");
				mmAdView.removeView(oldView);
				oldView = newView;
			
			}
		}
	}
}
