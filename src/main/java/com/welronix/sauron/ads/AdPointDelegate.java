package com.welronix.sauron.ads;

/**
 * Receives ad lifecycle callbacks for an AdPoint.
 */
public interface AdPointDelegate
{
    public void adWillShowModalView(AdPoint adPoint);
    
    public void adDidShowModalView(AdPoint adPoint);
    
    public void adWillHideModalView(AdPoint adPoint);
    
    public void adDidHideModalView(AdPoint adPoint);
    
    public void adClicked(AdPoint adPoint);
    
    public void adDidReceiveAd(AdPoint adPoint);
    
    /**
     * Override this and return true if you want to try to get another ad from this point.
     *  
     * @param adPoint The ad point the failed ad belonged to
     * @param delay An array you can set to return how many seconds to wait until trying again.
     * @return True to try getting the ad again at some point, false to stop trying
     */
    public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] delay);
}
