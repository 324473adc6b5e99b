package com.welronix.sauron.ads;

import android.view.View;

import com.welronix.sauron.Sauron;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;

/**
 * <p>
 * BannerAdAdapter is for loading, displaying, and managing banner ads.
 * <p>
 * Subclasses should report every time they actually load or fail to load an ad, by calling
 * {@link com.welronix.sauron.ads.AdAdapter#loadedAd()} or
 * {@link com.welronix.sauron.ads.AdAdapter#failedToLoadAd(Object, boolean)}.
 */
public abstract class BannerAdAdapter extends AdAdapter
{
	/**
	 * Counts loads reported since the last fresh-load request, including refreshes the network
	 * does on its own.
	 */
	private int adRefreshes;
	
    protected BannerAdAdapter(Dictionary settings, AdPoint adPoint)
    {
        super(settings, adPoint);
    }
    
    /**
     * Return the view that needs to be displayed.
     * @return The view to display. If it is anything except null, this is what is displayed.
     */
    protected View getView()
    {
        return null;
    }
    
    /**
     * Return the view that needs to be displayed.
     * @return The view to display. Only used if {@link #getView()} returns null.
     */
    protected com.welronix.ui.View getConcreteView()
    {
        return null;
    }
    
    /**
     * The width that the ad would like to show.
     * @return The width the adapter wants the ad view to be.
     */
    public int getDesiredAdWidth()
    {
    	return 0;
    }
    
    /**
     * The height that the ad would like to show.
     * @return The height the adapter wants the ad view to be.
     */
    public int getDesiredAdHeight()
    {
    	return 0;
    }

    /**
     * If the ad has already refreshed itself more than once since the last request, reports
     * the ad as loaded instead of loading a fresh one; otherwise loads a fresh banner ad.
     */
    void doLoadFreshBannerAd()
    {
    	// More than one load since the last request means the network has already refreshed the ad
    	// itself, so the current ad is reported instead of being replaced. For example, a request
    	// followed by one self-refresh gives 2 and skips the reload.
    	if (adRefreshes > 1){
    		Sauron.logV("Skipping reload of ad ("+ this +") because it has already refreshed itself since the last refresh request");
    		adRefreshes = 0;
    		loadedAd();
    	} else {
    		adRefreshes = 0;
    		loadFreshBannerAd();
    	}
    }
    
    /**
     * Counts the loaded ad as a refresh, then reports it.
     */
    @Override
    protected void loadedAd()
    {
    	// Counted before reporting, so doLoadFreshBannerAd() sees every load, including
    	// self-refreshes.
    	adRefreshes++;
    	super.loadedAd();
    }
    
    /**
     * Subclasses must declare a (Dictionary, AdPoint) constructor. Any reflection failure is
     * logged and null is returned.
     */
    static BannerAdAdapter getBannerAdapter(Class<? extends BannerAdAdapter> adClass, Dictionary settings, AdPoint adPoint)
    {
        BannerAdAdapter adapter = null;
        try {
            Constructor<? extends BannerAdAdapter> constructor;
            constructor = adClass.getDeclaredConstructor(Dictionary.class, AdPoint.class);
            constructor.setAccessible(true);
            adapter = constructor.newInstance(settings, adPoint);
        } catch (Exception e) {
            Log.tagE("BannerAdAdapter", "Failed to instantiate class of type %s", e, adClass.getCanonicalName());
            e.printStackTrace();
        }
        return adapter;
    }
    
    void doUnloadAd()
    {
        adReady = false;
        // Resetting the count keeps an unloaded ad from being taken as already refreshed.
        adRefreshes = 0;
        unloadAd();
    }
    
    /**
     * Subclasses should load a starting ad.
     */
    protected abstract void loadFreshBannerAd();
    protected abstract void unloadAd();
}
