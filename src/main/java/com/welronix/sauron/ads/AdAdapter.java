package com.welronix.sauron.ads;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for every ad network adapter. adReady and adLoading together gate ensureAdLoading, so a
 * subclass must end each load with exactly one call to loadedAd() or failedToLoadAd() or the
 * adapter stays marked as loading and never requests again.
 */
public abstract class AdAdapter
{
    static final String CLICKED_NOTIFICATION = "CSAdClickedNotification";
    static final String EXPIRED_NOTIFICATION = "CSAdExpiredNotification";
    static final String FAILED_NOTIFICATION = "CSAdFailedNotification";
    static final String FAILURE_REASON = "CSAdFailureReason";
    static final String DONT_RETRY = "CSAdFailureDontRetry";
    static final String LOADED_NOTIFICATION = "CSAdLoadedNotification";
    static final String WILL_SHOW_MODAL_VIEW_NOTIFICATION = "CSAdWillShowModalViewNotification";
    static final String DID_SHOW_MODAL_VIEW_NOTIFICATION = "CSAdDidShowModalViewNotification";
    static final String WILL_HIDE_MODAL_VIEW_NOTIFICATION = "CSAdWillHideModalViewNotification";
    static final String DID_HIDE_MODAL_VIEW_NOTIFICATION = "CSAdDidHideModalViewNotification";
    
    boolean adReady; 
    boolean adLoading;

    protected AdAdapter(Map<?, ?> settings, AdPoint adPoint)
    {
    }
    
    /**
     * Return true if this adapter can't load without an Internet connection. Will default to
     * true.
     */
    public boolean requiresNetworkConnection()
    {
        return true;
    }
    
    /**
     * Subclasses should call this when they load the ad.
     */
    protected void loadedAd()
    {
        // The flags and the loaded notification are set on the UI thread, so observers see adReady
        // true only after this Runnable runs, not when this method returns.
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
        {
            public void run()
            {
                adReady = true;
                adLoading = false;
                NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, AdAdapter.this);
            }
        });
        // Logged right away on the calling thread, so "Ad Filled" can be recorded before the ready
        // flag is visible.
        logEvent("Ad Filled", getType(), null);        
    }
    
    /**
     * Subclasses should call this when they fail to load the ad. dontTryAgain should be true if the ad 
     * failed for a reason that will prevent it from succeed in the future, such as the 
     * request being invalid or the app is explicitly not allowed to show that type of ad.
     * In general, this should be false for connection problems, no fill, etc.
     */
    protected void failedToLoadAd(Object reason, boolean dontTryAgain)
    {
        // Unlike loadedAd(), this runs on the calling thread, so the failed notification is posted
        // synchronously to observers.
        adLoading = false;
        Map<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put(FAILURE_REASON, reason);
        // Observers read DONT_RETRY to decide whether to stop asking this adapter; connection
        // problems and no-fill should pass false.
        userInfo.put(DONT_RETRY, Boolean.valueOf(dontTryAgain));
        NotificationCenter.getDefaultCenter().postNotification(FAILED_NOTIFICATION, this, userInfo);
        if (shouldLogAdNotFilled()){
        	// A null reason logs no "error" parameter; logEvent also drops an empty string.
        	logEvent("Ad Not Filled", getType(), reason != null ? reason.toString() : null);
        }
        
    }
    
    /**
     * Call when user interaction leads out of the app, such as clicking a link, entering the app store, etc.
     */
    protected void adClicked()
    {
        NotificationCenter.getDefaultCenter().postNotification(CLICKED_NOTIFICATION, this);
    }
    
    /**
     * Call when an ad times out. Don't call for banner ads unless otherwise told.
     */
    protected void adExpired()
    {
        // Clearing adReady lets the next ensureAdLoading() start a new load.
        adReady = false;
        NotificationCenter.getDefaultCenter().postNotification(EXPIRED_NOTIFICATION, this);
    }
    
    /**
     * Call just before an ad goes full screen.
     */
    protected void willShowModalView()
    {
        NotificationCenter.getDefaultCenter().postNotification(WILL_SHOW_MODAL_VIEW_NOTIFICATION, this);
    }

    protected void didShowModalView()
    {
        NotificationCenter.getDefaultCenter().postNotification(DID_SHOW_MODAL_VIEW_NOTIFICATION, this);
    }
    
    /**
     * Call just before a full screen ad gets hidden.
     */
    protected void willHideModalView()
    {
        NotificationCenter.getDefaultCenter().postNotification(WILL_HIDE_MODAL_VIEW_NOTIFICATION, this);
    }
    
    /**
     * Call just after the full screen ad gets hidden.
     */
    protected void didHideModalView()
    {
        // Focus is restored on the UI thread, while the notification below is posted right away on
        // the calling thread.
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // After some ads, we lose focus, so explicitly make sure we have focus back.
                Director.getView().requestFocus();
            }
        });
        NotificationCenter.getDefaultCenter().postNotification(DID_HIDE_MODAL_VIEW_NOTIFICATION, this);
    }
    
    protected abstract void loadAd();
    public abstract String getType();

    /**
     * This method is used to associate a tag (used in the JSON files to define the type of ad)
     * with a particular AdAdapter class. The class is what need to extend either BannerAdAdapter 
     * or InterstitialAdAdapter to work with the specific ad adapter type.
     * 
     * Two example uses would be
     * 
     *      AdAdapter.registerAdapterClass(CoolBannerAdAdapter.class, "CoolBanner");
     *      AdAdapter.registerAdapterClass(NiftyInterstitialAdAdapter.class, "NiftyAd");
     *      
     * Once this is done, anyplace in the JSON file that defines an ad where an ad has a "type": "CoolBanner"
     * or "type": "NiftyAd", then the respective classes will be used.
     *      
     * @param adapterClass The class corresponding to a particular ad adapter type
     * @param tagName The tag used in the JSON to define an ad of this type.
     */
    public static void registerAdapterClass(Class<? extends AdAdapter> adapterClass, String tagName)
    {
        // A null class or tag is logged and skipped, so the registry never holds a null entry.
        if (adapterClass == null || tagName == null) {
            Log.tagW("AdAdapter", "Ignoring attempt to register invalid adapter class pair: (%s=%s)", tagName, adapterClass);        
        } else {
            // A second registration under the same tag replaces the earlier class.
            AdPoint.adapters.put(tagName, adapterClass);
        }
    }
    
    static AdAdapter getAdapter(Class<? extends AdAdapter> adClass, Dictionary settings, AdPoint adPoint)
    {
        // Any class that is not a BannerAdAdapter is treated as an interstitial; asSubclass throws
        // ClassCastException if it is neither.
        if (BannerAdAdapter.class.isAssignableFrom(adClass)) {
            return BannerAdAdapter.getBannerAdapter(adClass.asSubclass(BannerAdAdapter.class), settings, adPoint);
        } else {
            return InterstitialAdAdapter.getInterstitialAdapter(adClass.asSubclass(InterstitialAdAdapter.class), settings, adPoint);
        }
    }
    
    /**
     * @return True if an ad is loaded and ready for display.
     */
    boolean getAdReady()
    {
        return adReady;
    }
    
    /**
     * Starts a load only when none is running and no ad is ready, so repeated calls are cheap and
     * never stack requests.
     */
    void ensureAdLoading()
    {
        if (!adLoading && !adReady) {
        	// Set before loadAd() so a reentrant call during loading does not start a second
        	// request.
        	adLoading = true;
            logEvent("Ad Requested", getType(), null);
            try {
                loadAd();
            } catch (Exception e) {
                Sauron.logV("Exception thrown while trying to load ad "+getType());
                e.printStackTrace();
                // A thrown exception is reported as a retryable failure, which also clears
                // adLoading.
                failedToLoadAd(e, false);
            }
        }
    }
    
    /**
     * The display type comes from the runtime class; adapters extending neither subclass report
     * "Custom".
     */
    protected void logEvent(String eventName, String adTypeName, String error)
    {
        String adDisplayType = "Custom";
        if (this instanceof BannerAdAdapter) {
            adDisplayType = "Banner";
        } else if (this instanceof InterstitialAdAdapter) {
            adDisplayType = "Interstitial";
        }
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("adTypeName", adTypeName);
        paramMap.put("adDisplayType", adDisplayType);
        if (error != null && !error.equals("")) {
            paramMap.put("error", error);
        }
        Map<String, String> extraParams = getExtraArgumentsForAnalytics(eventName);
        // Extra parameters are added last, so they override adTypeName, adDisplayType or error if
        // they use the same key.
        if (extraParams != null) {
        	paramMap.putAll(extraParams);
        }
        Analytics.logEvent(eventName, paramMap);
    }
    
    /**
     * Override this function to return false is you don't need/want it.
     * @return true if we shoudl always log "ad not filled" for a particular adapter
     */
    public boolean shouldLogAdNotFilled(){
    	return true;
    }
    
    /**
     * Get extra parameters needed for logging events.
     * @param eventName the event being logged
     * @return map containing extra parameters to be used with the values
     */
    public Map<String, String> getExtraArgumentsForAnalytics(String eventName){
    	return null;
    }

}
