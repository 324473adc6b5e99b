package com.welronix.sauron.ads;

import android.os.Handler;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * InterstitialAdAdapter is for loading, displaying, and managing interstitial ads.
 */
public abstract class InterstitialAdAdapter extends AdAdapter
{
    private Handler checkDownloadedHandler;
    private Runnable runOnClose;
	/**
	 * Holds classes built with shareInstance false. It is filled only when an instance is
	 * constructed, so the first request for such a class still goes through the shared path.
	 */
	private static final  Set<Class<? extends InterstitialAdAdapter>> multipleInstanceAllowedClasses = new HashSet<Class<? extends InterstitialAdAdapter>>();
	/**
	 * Shared instances are keyed by the config "type" string, not by class, and stay cached for
	 * the life of the process.
	 */
	private static final Map<String, InterstitialAdAdapter> interstitialAdapterInstances = new HashMap<String, InterstitialAdAdapter>();
    private Runnable onResumeRunnable;

    protected InterstitialAdAdapter(Dictionary settings, AdPoint adPoint)
    {
    	this(settings, adPoint, true);
    }
    
    /**
     * @param shareInstance if false, a new adapter of this class is made for every request
     *                      instead of sharing one instance per ad type
     */
    protected InterstitialAdAdapter(Dictionary settings, AdPoint adPoint, boolean shareInstance){
        super(settings, adPoint);
        if (!shareInstance) {
        	multipleInstanceAllowedClasses.add(this.getClass());
        }  
    }
    
    @Override
    protected void didHideModalView()
    {
        if (runOnClose != null) {
            // Cleared after posting so the completion runs only once per shown ad.
            Director.runOnMainThread(runOnClose);
            runOnClose = null;
        }
        super.didHideModalView();
    }


	protected static InterstitialAdAdapter getInterstitialAdapter(Class<? extends InterstitialAdAdapter> adClass, Dictionary settings, AdPoint adPoint)
	{
		InterstitialAdAdapter adapter = null;
		if (multipleInstanceAllowedClasses.contains(adClass)){
			adapter = makeNewAdapter(adClass, settings, adPoint);
    	} else {
    		String adType = settings.getString("type");
    		// With a null type, HashMap uses the null key, so all untyped configs share one
    		// instance.
    		adapter = interstitialAdapterInstances.get(adType);
    		if (adapter == null){
    			adapter = makeNewAdapter(adClass, settings, adPoint);
    			if (adapter != null){
    				interstitialAdapterInstances.put(adType, adapter);
    			}
    		}
    	}
		return adapter;
	}
	
	private static InterstitialAdAdapter makeNewAdapter(Class<? extends InterstitialAdAdapter> adClass, Dictionary settings, AdPoint adPoint){
		InterstitialAdAdapter adapter = null;
        try {
            Constructor<? extends InterstitialAdAdapter> constructor = adClass.getDeclaredConstructor(Dictionary.class, AdPoint.class);
            constructor.setAccessible(true);
            adapter = constructor.newInstance(settings, adPoint);
        } catch (Exception e) {
            Log.tagE("InterstitialAdAdapter", "Failed to instantiate class of type %s", e, adClass.getCanonicalName());
            e.printStackTrace();
        }
		return adapter;
	}
	
    /**
     * Some classes load ads sometime later after their request to fetch the ad. In this case,
     * we listen in for the ad loading to complete. This function creates a Runnable that queries
     * the given LoadAdListener and posts itself to a Handler every msTimeCheck milliseconds until
     * isAdLoaded() returns true or shouldContinueChecking() returns false. If shouldNotifyAdLoaded(),
     * then when isAdLoaded returns true loadedAd() will get called, otherwise we'll stop checking but
     * the adapter will be expected to manage notifying the ad point when the ad loads.
     * 
     * @param listener -- a listener object to query progress of ad loading
     * @param msTimeCheck -- number of milliseconds to wait between progress checks
     */
    protected void listenForLoad(final LoadAdListener listener, final long msTimeCheck) {
        if (checkDownloadedHandler == null) {
            checkDownloadedHandler = new Handler();
        }
        
        final Runnable checker = new Runnable() {
            public void run() {
                if (listener.isAdLoaded()) {
                    if (listener.shouldNotifyAdLoaded()){
                        loadedAd();
                    }
                    // Stops the polling. If shouldContinueChecking() returns false, it also stops,
                    // without reporting a failure.
                    checkDownloadedHandler.removeCallbacks(this);
                } else if (listener.shouldContinueChecking()) {
                    checkDownloadedHandler.postDelayed(this, msTimeCheck);
                }
            }
        };
        
        checkDownloadedHandler.post(checker);
    }

    /**
     * Return true if at any time, you want your ad to be shown instead of existing ads.
     */
    protected boolean shouldOverrideCurrentAdIfAvailable()
    {
    	return false;
    }
    
    /**
     * Return true if this adapter's ad is available to override the current ad.
     * 
     * @param expired -- whether the current ad has expired.
     */
    protected boolean isAvailableForOverride(boolean expired)
    {
    	return false;
    }
    
    void doShowInterstitial(final Runnable runWhenDone)
    {
        // Checked again on the UI thread because the ad may have expired between posting and
        // running.
        if (adReady) {
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                public void run() {
                    if (adReady) {
                        // Cleared before showing so the same ad cannot be shown twice.
                        adReady = false;
                        runOnClose = runWhenDone;
                        showInterstitial();
                    } else if (runWhenDone != null) {
                        // The ad stopped being ready before this Runnable ran.
                        Director.runOnMainThread(runWhenDone);
                    }
                }
            });
        } else if (runWhenDone != null) {
            // Runs at once on the caller's thread when there is no ad, unlike the paths above,
            // which post it to the main thread.
            runWhenDone.run();
        }
    }
    
    /**
     * Adds a runnable to get called on application resume. This is necessary for ad 
     * networks that exit the app in order to show interstitials in order
     * to determine that the ad actually closed. Note that this may not happen (such as
     * when the user comes back to the app without closing the interstitial or downloads
     * an app through the interstitial), so if your ad network allows for a callback when
     * the user is done or the ad closes otherwise, please don't use this.
     */
    protected void listenForAppResume()
    {
        // Registers at most one resume listener; call stopListeningForAppResume() once the close
        // is reported.
        if (onResumeRunnable == null) {
            onResumeRunnable = new Runnable() {
                public void run() {
                    Sauron.logV(getType() + ": app resumed before interstitial reported close");
                    resumedBeforeClose();
                }
            };
            ConcreteApplication.getConcreteApplication().runBeforeResume(onResumeRunnable);
        }
    }
    
    /**
     * If you call {@link InterstitialAdAdapter#listenForAppResume()}, this will be called when the
     * app resumes before the interstitial reported that it closed.
     */
    protected void resumedBeforeClose()
    {
    }
    
    protected void stopListeningForAppResume()
    {
        if (onResumeRunnable != null){
            ConcreteApplication.getConcreteApplication().removeRunnableListener(onResumeRunnable);
            onResumeRunnable = null;
        }
    }

    protected abstract void showInterstitial();
}
