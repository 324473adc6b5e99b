/*
 * Chooses and rotates ad network adapters for one named ad point. Configuration entries from the
 * Sauron config become a list, one entry is picked at random weighted by its frequency, and the
 * matching adapter is created or reused and asked to load. Adapters report back through
 * NotificationCenter notifications scoped to the adapter object, and the result either promotes
 * the loading adapter to current in adReady or triggers another rollover. When the pool is
 * exhausted or the network is down, a Handler timer retries with a doubling delay, and app pause
 * and resume notifications cancel and restart that timer. The adapter fields, the pool and the
 * waiting flag are shared state that the methods expect to touch on the UI thread.
 */
package com.welronix.sauron.ads;

import android.os.Handler;
import android.os.Looper;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class AdPoint{
	/**
	 * Maps an adapter type string, the "type" value of a config entry, to its adapter class. It is
	 * filled only by the static block, so a type whose marker class is absent at runtime is
	 * missing here, and rolloverAds skips its configs.
	 */
	static final Map<String, Class<? extends AdAdapter>> adapters=new HashMap<String, Class<? extends AdAdapter>>();
	/**
	 * Types whose adapters doInitWithConfigurationData creates up front for each matching config,
	 * instead of lazily on the first rollover that picks them.
	 */
	static final List<String> forceLoadAdTypes=new ArrayList<String>();
	static{
		// Each registration checks that a marker class is loadable before mapping the type.
		// Several types share one marker class, so one present library can enable both its banner
		// and interstitial types.
		registerAdapter("com.google.ads.AdView","AdMob","com.welronix.sauron.ads.adapters.AdMobAdapter");
		registerAdapter("com.millennialmedia.android.MMAdView","Millennial","com.welronix.sauron.ads.adapters.MillennialAdapter");
		registerAdapter("com.tapjoy.TapjoyConnect","Tapjoy","com.welronix.sauron.ads.adapters.TapjoyAdapter");
		registerAdapter("com.welronix.sauron.concreteads.AdView","ConcreteAd","com.welronix.sauron.ads.adapters.ConcreteAdAdapter");
		registerAdapter("com.greystripe.sdk.GSMobileBannerAdView","Greystripe","com.welronix.sauron.ads.adapters.GreystripeAdapter");
		registerAdapter("com.inmobi.androidsdk.IMAdView","InMobiBanner","com.welronix.sauron.ads.adapters.InMobiBannerAdapter");
		registerAdapter("com.appflood.AppFlood","AppFloodBanner","com.welronix.sauron.ads.adapters.AppFloodBannerAdapter");
		registerAdapter("com.revmob.RevMob","RevMobBanner","com.welronix.sauron.ads.adapters.RevMobBannerAdapter");
		registerAdapter("com.amazon.device.ads.AdRegistration","Amazon", "com.welronix.sauron.ads.adapters.AmazonBannerAdapter");
		
		registerAdapter("com.millennialmedia.android.MMAdView","MillennialInterstitial", "com.welronix.sauron.ads.adapters.MillennialInterstitialAdapter");
		registerAdapter("com.google.ads.InterstitialAd","AdMobInterstitial", "com.welronix.sauron.ads.adapters.AdMobInterstitialAdapter");
		registerAdapter("com.greystripe.sdk.GSFullscreenAd","GreystripeInterstitial", "com.welronix.sauron.ads.adapters.GreystripeInterstitialAdapter");
		registerAdapter("com.jirbo.adcolony.AdColony","adcolony", "com.welronix.sauron.ads.adapters.AdColonyAdapter");
		registerAdapter("com.welronix.sauron.concreteads.AdView","ConcreteAdInterstitial","com.welronix.sauron.ads.adapters.ConcreteInterstitialAdAdapter");
		registerAdapter("com.welronix.sauron.ads.adapters.RateMePromptAdapter", "SystemRatePrompt", "com.welronix.sauron.ads.adapters.RateMePromptAdapter");
		// The trailing true also adds this type to forceLoadAdTypes.
		registerAdapter("com.chartboost.sdk.Chartboost", "Chartboost", "com.welronix.sauron.ads.adapters.ChartboostAdapter",true);
		registerAdapter("com.inmobi.androidsdk.IMAdInterstitial","InMobiInterstitial","com.welronix.sauron.ads.adapters.InMobiInterstitialAdapter");
		registerAdapter("com.playhaven.android.PlayHaven", "PlayHaven", "com.welronix.sauron.ads.adapters.PlayHavenAdapter");
		registerAdapter("com.tapjoy.TapjoyConnect","TapjoyInterstitial", "com.welronix.sauron.ads.adapters.TapjoyInterstitialAdapter");
		registerAdapter("com.vungle.sdk.VunglePub","Vungle", "com.welronix.sauron.ads.adapters.VungleAdapter");
		registerAdapter("com.appflood.AppFlood","AppFloodInterstitial", "com.welronix.sauron.ads.adapters.AppFloodIntersitialAdapter");
		registerAdapter("com.revmob.RevMob","RevMobInterstitial","com.welronix.sauron.ads.adapters.RevMobInterstitialAdapter");
		registerAdapter("com.tapfortap.TapForTap", "TapForTapInterstitial","com.welronix.sauron.ads.adapters.TapForTapInterstitialAdapter");
		registerAdapter("com.nativex.monetization.MonetizationManager", "NativeXInterstitial", "com.welronix.sauron.ads.adapters.NativeXInterstitialAdapter",true);
		registerAdapter("com.flurry.android.FlurryAds","FlurryInterstitial","com.welronix.sauron.ads.adapters.FlurryInterstitialAdapter");
		
		// Runs once, when the class is first used. It starts the reachability notifier that
		// reachabilityChanged depends on, and turns app pause and resume into the two
		// notifications that every AdPoint observes with cancelTimers and restartTimers.
		Reachability.startNotifier();
		ConcreteApplication app=ConcreteApplication.getConcreteApplication();
		app.runBeforePause(new Runnable() {
			
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_PAUSED_NOTIFICATION, null);
			}
		});
		app.runBeforeResume(new Runnable() {
			
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_RESUMED_NOTIFICATION, null);
			}
		});
	}
	/**
	 * These are compile-time constants, so the static block above can use them even though they
	 * are declared after it.
	 */
	static final String APPLICATION_PAUSED_NOTIFICATION="CSMarketingAppPaused";
	static final String APPLICATION_RESUMED_NOTIFICATION="CSMarketingAppResumed";
	/**
	 * Class.forName either returns a class or throws, so the result is true when the class can be
	 * loaded and false when an Exception is thrown.
	 */
	private static boolean classExists(String className){
		try {
			return Class.forName(className)!=null;
		} catch (Exception e) {
			return false;
		}
	}
	private static void registerAdapter(String className, String adapterType, String adapterClassName){
		registerAdapter(className, adapterType, adapterClassName,false);
	}
	/**
	 * If the adapter class fails to load, the error is logged and the type stays unregistered. A
	 * later registration under the same type string would replace an earlier one in the map.
	 */
	private static void registerAdapter(String className,String adapterType,String adapterClassName,boolean forceLoad){
		try{
			if(classExists(className)){
				adapters.put(adapterType, (Class<? extends AdAdapter>) Class.forName(adapterClassName));
				if(forceLoad){
					forceLoadAdTypes.add(adapterType);
				}
			}else{
				Sauron.logV(adapterType+" disabled because "+className+" is missing");
			}
		}catch (Exception e) {
			Log.tagE("AdPoint", "Built-in adapter not found or error initializing built in adapter.", e);
			e.printStackTrace();
		}
	}

	String adPointName;
	AdPointDelegate delegate;
	
	/**
	 * The adapter whose ad is ready. Only this adapter is observed for use notifications: modal
	 * views, clicks and expiry.
	 */
	AdAdapter currentAdAdapter;
	/**
	 * The adapter currently asked to load an ad. Non-null means a load is in progress, which makes
	 * requestFreshAd refuse and keeps doInitWithConfigurationData from rolling over.
	 */
	AdAdapter loadingAdAdapter;

	/**
	 * The "app" sub-dictionary of this point's config, returned by getAppConfig.
	 */
	Dictionary appConfig;
	/**
	 * All config entries for this point, each tagged with CSDatabaseID. Entries whose adapter
	 * can't be made, or that fail with don't-retry, are removed for good.
	 */
	List<Dictionary> configurations;
	/**
	 * Caches adapters keyed by their config Dictionary, so a config picked again reuses the same
	 * adapter instance instead of creating a new one.
	 */
	HashMap<Dictionary, AdAdapter> loadedAdapters;
	/**
	 * The pool still to try in the current rotation. nextConfig removes one entry per pick, and
	 * resetValidConfigurations refills it.
	 */
	List<Dictionary> validConfigurations;

	Handler timerScheduler;
	/**
	 * True while a delayed retry is pending. cancelTimers keeps it true across a pause, so that
	 * restartTimers knows it must reschedule.
	 */
	boolean waitingForRollover;
	
	/**
	 * A single Runnable instance, so that removeCallbacks in cancelWaitingForRollover matches the
	 * posted callback.
	 */
	Runnable doRolloverAdsDelayTimerFire=new Runnable() {
		
		@Override
		public void run() {
			rolloverAdsDelayTimer();
		}
	};
	
	/**
	 * Subscribes to the configuration-loaded notification. If a config already exists, it also
	 * posts finishLoading to the UI thread right away. finishLoading removes the subscription
	 * after its first run.
	 */
	protected AdPoint(String name) {
		adPointName=name;
		NotificationCenter.getDefaultCenter().addObserver(this, "finishLoading", "SauronConfigurationLoadedNotification", null);
		if (Sauron.getConfig() != null) {
			ConcreteApplication app = ConcreteApplication.getConcreteApplication();
			app.runOnUiThread(new Runnable() {
				public void run() {
					finishLoading(null);
				}
			});
		}
		NotificationCenter.getDefaultCenter().addObserver(this, "cancelTimers", APPLICATION_PAUSED_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "restartTimers", APPLICATION_RESUMED_NOTIFICATION, null);
	}

	/**
	 * Rebuilds configuration state from this point's dictionary and starts a rollover if no
	 * adapter is current or loading. A null config counts as empty and yields no entries, so
	 * rolloverAds then logs that no configuration is loaded. Each call replaces the adapter cache,
	 * so adapters created earlier are no longer reused.
	 */
	void doInitWithConfigurationData(Dictionary config){ //do this only from the UI thread
		if (loadedAdapters != null)
			Sauron.logV("Reinitializing ad point " + adPointName + " with freshly-loaded configuration.");
			
		if(config==null){
			config=Dictionary.EMPTY_DICTIONARY;
		}
		
		List<Dictionary> configsArray = convertConfigsDictToArray(config.getDictionary("configs", true));
		
		loadedAdapters = new HashMap<Dictionary, AdAdapter>(configsArray.size());

		// reachabilityChanged acts only while a retry is pending, so it does nothing in the normal
		// state.
		NotificationCenter.getDefaultCenter().addObserver(this, "reachabilityChanged", "kNetworkReachabilityChangedNotification", null);
		
		appConfig=config.getDictionary("app", false);
		configurations=configsArray;
		for(Dictionary conf: configurations){
			String type=conf.getString("type");
			// Only force-load types get an adapter here. Other types are created when rolloverAds
			// first picks their config.
			if(forceLoadAdTypes.contains(type)&&loadedAdapters.get(conf)==null){
				//force-loaded adapter types are created up front
				Class<? extends AdAdapter> clazz=adapters.get(type);
				if(clazz!=null){
					AdAdapter adapter=AdAdapter.getAdapter(clazz, conf, this);
					if(adapter!=null){
						loadedAdapters.put(conf, adapter);
					}
				}
			}
		}
		// If an adapter is already current but none is loading, the new configuration is stored
		// without disturbing the shown ad and takes effect at the next rollover.
		if (currentAdAdapter == null && loadingAdAdapter == null) {
			Sauron.logV("Rolling over ads because a new configuration was loaded.");
			cancelWaitingForRollover();
			resetValidConfigurations(false);
			rolloverAds();
		} else if(loadingAdAdapter!=null){
			Sauron.logV("Not rolling over ads because unsafe to do so while an adapter is still loading an ad");
		}
	}
	
	private void finishLoading(Notification n) {
		Dictionary config=Sauron.getConfig();
		if(config==null){
			config=Dictionary.EMPTY_DICTIONARY;
		}
		
		// If p is null, this only logs; doInitWithConfigurationData then treats the null as an
		// empty config.
		Dictionary p=config.getDictionary("adPoints", true).getDictionary(adPointName, true);
		if(p==null){
			Sauron.logV("No configuration found for "+adPointName);
		}
		doInitWithConfigurationData(p);
		
		// After the first run, later configuration-loaded notifications no longer reinitialize
		// this point.
		NotificationCenter.getDefaultCenter().removeObserver(this, "SauronConfigurationLoadedNotification", null);
	}
	
	/**
	 * Fallback used by rolloverAds before a live config arrives. It initializes only when the
	 * cached config has an entry for this point, and it swallows exceptions, so a failing cache
	 * read leaves configurations null.
	 */
	private void finishLoadingFromCachedConfiguration(){
		try{
			Dictionary config=Sauron.getCachedConfig();
			if(config==null){
				config=Dictionary.EMPTY_DICTIONARY;
			}
			
			Dictionary p=config.getDictionary("adPoints", true).getDictionary(adPointName, false);
			if(p!=null){
				Sauron.logV("Loading cached configuration for "+adPointName);
				doInitWithConfigurationData(p);
			}
		}catch (Exception e) {}
	}

	/**
	 * Both subscriptions are filtered by forAdapter, so the removal affects only that adapter's
	 * load notifications.
	 */
	private void unsubscribeFromLoadingNotifications(AdAdapter forAdapter){ // do this only from the UI thread
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", forAdapter);
	}

	private void subscribeToLoadingNotifications(AdAdapter forAdapter){ // do this only from the UI thread
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterLoadedAd", "CSAdLoadedNotification", forAdapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterFailedToLoadAd", "CSAdFailedNotification", forAdapter);
	}

	/**
	 * adReady calls this on the outgoing current adapter. It removes both the load and the use
	 * subscriptions, so events from a replaced adapter no longer reach this point.
	 */
	private void unsubscribeFromAllNotifications(AdAdapter forAdapter) { // do this from the UI thread
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdWillShowModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidShowModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdWillHideModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidHideModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdClickedNotification", forAdapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdExpiredNotification", forAdapter);
	}

	private void subscribeToUseNotifications(AdAdapter forAdapter){ // do this on the UI thread
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillShowModalView", "CSAdWillShowModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidShowModalView", "CSAdDidShowModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillHideModalView", "CSAdWillHideModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidHideModalView", "CSAdDidHideModalViewNotification", forAdapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdClicked", "CSAdClickedNotification", forAdapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdExpired", "CSAdExpiredNotification", forAdapter);
	}

	//Remove and return a random config from the given set using the frequency as a weight
	private Dictionary popRandomConfigFromSetBasedOnFrequency(List<Dictionary> configs){
		// Frequency defaults to 100. Example: with frequencies 50, 100 and 50, totalSum is 200 and
		// random falls in [0,200). If random is 120, the running sums are 50 and then 150, and the
		// second entry is chosen because 150 > 120. An entry with frequency 0 never raises the
		// sum, so it can't be chosen.
		if(configs==null||configs.isEmpty()){
			return null;
		}
		Dictionary chosenConfig=null;
		int totalSum = 0;
		for(Dictionary config: configs){
			totalSum+=config.getInt("frequency", 100);
		}
		int random = Random.sharedRandom.nextInt(totalSum);
		int sum = 0;
		for(Dictionary config: configs){
			sum+=config.getInt("frequency", 100);
			if(sum>random){
				chosenConfig=config;
				break;
			}
		}
		// Because the pick is removed, repeated calls walk the pool without repeats until it is
		// empty and null is returned.
		configs.remove(chosenConfig);
		return chosenConfig;
	}
	private Dictionary nextConfig(){
		return popRandomConfigFromSetBasedOnFrequency(validConfigurations);
	}

	/**
	 * Each key is written into its entry as CSDatabaseID, which logEvent reports later. List order
	 * follows keySet iteration, which decides what the None cutoff in resetValidConfigurations
	 * keeps.
	 */
	private List<Dictionary> convertConfigsDictToArray(Dictionary configsDict){
		List<Dictionary> array=new ArrayList<Dictionary>();
		for (String dbId: configsDict.keySet()){
			Dictionary config=configsDict.getDictionary(dbId);
			config.putString("CSDatabaseID", dbId);
			array.add(config);
		}
		return array;
	}

	//Reset the set of valid configs, being careful to remove entries after any None entries.
	protected void resetValidConfigurations(boolean force){
		// Refills the pool from configurations, drops entries whose frequency is 0 or less, and
		// stops at the first None. Example: [A, B, None, C] gives [A, B], because previousIndex()
		// is 2 right after next() returns None. A leading None leaves the pool empty.
		if (!force) {
			List<Dictionary> newConfigs=configurations;
			if(validConfigurations==null){
				validConfigurations = new ArrayList<Dictionary>();
			}else{
				validConfigurations.clear();
			}
			if (newConfigs != null && !newConfigs.isEmpty()) {
				validConfigurations.addAll(newConfigs);
				ListIterator<Dictionary> it=validConfigurations.listIterator();
				while(it.hasNext()){
					Dictionary config=it.next();
					int freq=config.getInt("frequency", 100);
					if(freq<=0){
						it.remove();
					}else{
						String type=config.getString("type");
						if(type.equals("None")){
							if(it.hasPrevious()){
								validConfigurations=validConfigurations.subList(0, it.previousIndex());
							}else{
								validConfigurations.clear();
							}
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drops any load in progress, picks the next config and starts its adapter. A ready non-banner
	 * adapter is promoted at once, a ready banner adapter is asked for a fresh ad, and an unready
	 * adapter is told to load, with the result arriving as a notification. An unknown type or a
	 * failed construction removes that config and recurses, and each recursion pops another pool
	 * entry.
	 */
	void rolloverAds(){ //should only be done on the UI thread
		if(configurations==null){
			//no configuration loaded yet, so try the cached one
			finishLoadingFromCachedConfiguration();
			if(configurations!=null){
				//loading the configuration already handles the rollover
				return;
			}
		}
		if (configurations==null||configurations.size()==0){
			Sauron.logV("Not refreshing ad because no configuration is loaded for "+adPointName);
			return;
		}

		
		// wasLoading also decides whether the pool is reset below.
		boolean wasLoading = loadingAdAdapter != null;
		if(wasLoading){
			// drop the adapter that is still loading, it is stale now
			unsubscribeFromLoadingNotifications(loadingAdAdapter);
			loadingAdAdapter=null;
		}
		if(validConfigurations.isEmpty()&&wasLoading){
			resetValidConfigurations(true);
		}
		
		Dictionary config = nextConfig();
		if(config==null){
			Sauron.logV("Exhausted all available ad networks");
			retryRolloverAdsAfterDelay(); 
			return;
		}

		String type=config.getString("type");
		
		Sauron.logV("Rollover ads for ad point "+adPointName+". Trying adapter of type: "+type);
		
		
		// Cached adapters, including force-loaded ones, are reused here instead of being
		// constructed again.
		AdAdapter adapter=loadedAdapters.get(config);
		if(adapter!=null){
			loadingAdAdapter=adapter;
		}else{
			Class<? extends AdAdapter> clazz=adapters.get(type);
			if(clazz!=null){
				loadingAdAdapter=AdAdapter.getAdapter(clazz, config, this);
				if(loadingAdAdapter==null){
					Sauron.logV("Registered adapter class for type "+type+" failed to create adapter. Skipping.");
					configurations.remove(config);
					rolloverAds();
					return;
				}
				loadedAdapters.put(config, loadingAdAdapter);
			}else{
				Sauron.logV("No adapter registered to handle "+type+". Skipping.");
				configurations.remove(config);
				rolloverAds();
				return;
			}
		}
		// -2 means there is no network connection
		if (loadingAdAdapter.requiresNetworkConnection() && Reachability.getCurrentConnectionType() == -2) {
			Sauron.logV("Not refreshing ad because there is no network connection");
			retryRolloverAdsAfterDelay(); // try again in a bit
		} else if(!loadingAdAdapter.adReady){
			subscribeToLoadingNotifications(loadingAdAdapter);
			loadingAdAdapter.ensureAdLoading();
		}else{
			if(loadingAdAdapter instanceof BannerAdAdapter){
				subscribeToLoadingNotifications(loadingAdAdapter);
				((BannerAdAdapter) loadingAdAdapter).doLoadFreshBannerAd();
			}else{
				adReady(loadingAdAdapter);
			}
			
		}
	}

	/**
	 * Any connection type other than -2 counts as reachable. waitingForRollover is read inside the
	 * posted Runnable, so it reflects the UI-thread state at the time the Runnable runs.
	 */
	void reachabilityChanged(Notification n){
		int connectionType = Reachability.getCurrentConnectionType();
		if (connectionType != -2){
			ConcreteApplication app = ConcreteApplication.getConcreteApplication();
			app.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (waitingForRollover) {
						Sauron.logV("Cancelling roll over waiting timer and refreshing immediately because network is now reachable.");
						cancelWaitingForRollover();
						rolloverAds();
					}
				}
			});
		}
	}

	private void cancelWaitingForRollover(){ //Call from the UI thread
		if(timerScheduler!=null){
			timerScheduler.removeCallbacks(doRolloverAdsDelayTimerFire);
		}
		waitingForRollover = false;
	}
	
	float lastRolloverDelay; // how long we waited last time.
	void retryRolloverAdsAfterDelay(){ //Do this from the UI thread
		float[] delay=new float[1];
		// Backoff example: starting from 0, the delays are 10, 20, 40 and so on up to 640 seconds,
		// then stay capped at 900. adReady resets the base to 0; restartTimers sets it to 5, which
		// next gives 10.
		lastRolloverDelay=Math.min(Math.max(10.0f, lastRolloverDelay*2.0f), 900.0f); // double the last delay, within [10,900]
		delay[0]=lastRolloverDelay;
		if(delegate!=null){//Give the delegate an opportunity to change how long to wait before trying to request an ad
			// The delegate gets a one-element array and may overwrite delay[0]. A negative or NaN
			// result falls back to the computed delay, because !(x>=0) is true for both.
			delegate.adShouldKeepTryingToGetAdAfterDelay(this, delay);
		}
		if(!(delay[0]>=0)){
			delay[0]=lastRolloverDelay;
		}
		
		// Cancelling first leaves at most one pending callback.
		if (waitingForRollover) {
			cancelWaitingForRollover();
		}
		if(timerScheduler==null){
			// new Handler() binds to the calling thread's Looper, so the timer fires on whichever
			// thread made the first call.
			timerScheduler=new Handler();
		}
		// The delay is in seconds and postDelayed takes milliseconds.
		timerScheduler.postDelayed(doRolloverAdsDelayTimerFire, (long)(delay[0]*1000.0f));
		waitingForRollover = true;
		Sauron.logV("Waiting "+delay[0]+" seconds before retrying ads.");
	}
	/**
	 * Refills the pool so the retry starts a new rotation instead of finding it empty.
	 */
	private void rolloverAdsDelayTimer() {
		Sauron.logV("Rollover delay timer fired");
		resetValidConfigurations(false);
		waitingForRollover = false;
		rolloverAds();
	}
	
	//When the game is paused, we don't want to run our delay timer in the background.
	void cancelTimers(Notification notification){
		// cancelWaitingForRollover clears the flag, so it is set back to true to tell
		// restartTimers to reschedule on resume.
		if(waitingForRollover){
			Sauron.logV("Cancelling roll over waiting timer");
			cancelWaitingForRollover();
			waitingForRollover=true;
		}
	}
	void restartTimers(Notification notification){
		if(waitingForRollover){
			// Resume reschedules from scratch, so the next retry waits 10 seconds, not the rest of
			// the old timer's delay.
			lastRolloverDelay=5.0f;
			retryRolloverAdsAfterDelay();
		}
	}
	
	
	void adReady(AdAdapter adAdapter){ //Do this from the UI thread
		// Only the adapter that is loading gets promoted; results from replaced adapters are
		// ignored. Promotion resets the backoff, moves the subscriptions from the old current
		// adapter to the new one, clears loadingAdAdapter and informs the delegate.
		if(adAdapter==loadingAdAdapter){
			lastRolloverDelay=0.0f;
			unsubscribeFromAllNotifications(currentAdAdapter);
			unsubscribeFromLoadingNotifications(loadingAdAdapter);
			currentAdAdapter=adAdapter;
			subscribeToUseNotifications(currentAdAdapter);
			loadingAdAdapter=null;
			
			Sauron.logV("Ad ready for ad point "+adPointName+". Current adapter type: "+currentAdAdapter.getType());
			if(delegate!=null){
				delegate.adDidReceiveAd(this);
			}
		}
	}
	
	
	// Off the main thread the rollover is posted to the UI thread
	public void requestFreshAd(){
		// Ignored while a load is in progress. On the posted path, the check is repeated inside
		// the Runnable because another rollover may start before it runs.
		if(loadingAdAdapter==null){
			Sauron.logV("Scheduling rollover because fresh ad was requested");
			if(Thread.currentThread()!=Looper.getMainLooper().getThread()){
				
				Director.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(loadingAdAdapter==null){
							resetValidConfigurations(false);
							rolloverAds();
						}else{
							Sauron.logV("Cancelling previously scheduled rollover because somebody beat us to it. Currently loading adapter = "+loadingAdAdapter);
						}
					}
				},false);
			}else{
				resetValidConfigurations(false);
				rolloverAds();
			}
		}else{
			Sauron.logV("Already refreshing ad! Currently loading adapter = "+loadingAdAdapter);
		}
	}

	public String getCurrentAdType(){
		// Returns null until an ad has become ready.
		return currentAdAdapter==null?null:currentAdAdapter.getType();
	}
	public String getAdPointName(){
		return adPointName;
	}
	
	public Dictionary getAppConfig() {
		return appConfig;
	}

	
	public void setDelegate(AdPointDelegate newDelegate){ 
		delegate = newDelegate;
	}
	public AdPointDelegate getDelegate(){
		return delegate;
	}

	void adapterLoadedAd(Notification notification) {
		// The notification's object is the sending adapter. adReady ignores it unless that adapter
		// is the one loading.
		AdAdapter adapter=(AdAdapter)notification.getObject();
		adReady(adapter);
	}
	
	void adapterFailedToLoadAd(Notification notification){
		AdAdapter adapter=(AdAdapter)notification.getObject();
		Sauron.logV("Scheduling rollover because "+adapter+" failed to load an ad.");

		Map<?, ?> info=notification.getUserInfo();
		final Dictionary configToRemove;
		// Only a failure from the current loading adapter with CSAdFailureDontRetry set to
		// Boolean.TRUE removes that adapter's config and its cached adapter. Every other failure
		// just schedules the rollover.
		if(adapter==loadingAdAdapter&&info!=null){
			if(Boolean.TRUE==info.get("CSAdFailureDontRetry")){
				configToRemove=configForAdapter(adapter);
			}else{
				configToRemove=null;
			}
		}else{
			configToRemove = null;
		}
		
		// Removing the config and rolling over both happen on the UI thread, where the rest of the
		// shared state is changed.
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (configToRemove != null) {
					configurations.remove(configToRemove);
					loadedAdapters.remove(configToRemove);	
				}
				rolloverAds();
			}
		}, false);
	}
	/**
	 * Reverse lookup by identity over the cache. Returns null if the adapter is not cached.
	 */
	private Dictionary configForAdapter(AdAdapter adapter){
		for(Dictionary conf: loadedAdapters.keySet()){
			if(loadedAdapters.get(conf)==adapter){
				return conf;
			}
		}
		return null;
	}
	void adapterAdClicked(Notification notification){
		// The analytics event is tagged with the current adapter's type before the delegate is
		// told.
		logEvent("Ad Clicked", currentAdAdapter.getType());
		if(delegate!=null){
			delegate.adClicked(this);
		}
	}
	void adapterAdExpired(Notification notification){
		// Expiry triggers a new request on the UI thread: interstitial points call
		// requestInterstitialAd, and other points call requestFreshAd.
		Sauron.logV("Requesting a fresh ad because " + notification.getObject() + " expired.");
		Director.runOnUiThread(new Runnable(){
			public void run(){
				if(AdPoint.this instanceof InterstitialAdPoint){
					((InterstitialAdPoint)AdPoint.this).requestInterstitialAd();
				}else{
					((BannerAdPoint)AdPoint.this).requestFreshAd();
				}
			}
		},false);
	}

	void adapterWillShowModalView(Notification not) { //Do this from the UI thread
		// The modal-view handlers below forward each event to the delegate unchanged, if a
		// delegate is set.
		if(delegate!=null){
			delegate.adWillShowModalView(this);
		}
	}
	void adapterDidShowModalView(Notification not) { //Do this from the UI thread
		if(delegate!=null){
			delegate.adDidShowModalView(this);
		}
	}
	void adapterWillHideModalView(Notification not) {
		if(delegate!=null){
			delegate.adWillHideModalView(this);
		}
	}
	void adapterDidHideModalView(Notification not)  { //Do this from the UI thread
		if(delegate!=null){
			delegate.adDidHideModalView(this);
		}
	}
	
	
	@Override
	public String toString() {
		// Appends the point name and the classes of any loading and current adapters to the
		// default identity string. The log messages in requestFreshAd use this text.
		StringBuilder description=new StringBuilder(super.toString());
		description.append(" ");
		description.append(adPointName);
		if(loadingAdAdapter!=null){
			description.append("; Loading ");
			description.append(loadingAdAdapter.getClass());
		}
		if(currentAdAdapter!=null){
			description.append("; Current ");
			description.append(currentAdAdapter.getClass());
		}
		return description.toString();
	}
	
	void logEvent(String event, String adTypeName){
		// The display kind comes from the runtime subclass, and any other subclass is reported as
		// "Custom".
		String displayType = this instanceof BannerAdPoint ? "Banner" : (this instanceof InterstitialAdPoint ? "Interstitial" : "Custom");
		// Logs a single event for the first config whose type equals adTypeName, with that
		// config's CSDatabaseID. Extra arguments from currentAdAdapter are merged last, so they
		// override keys with the same name. Nothing is logged when no config matches.
		for (Dictionary config: configurations){
			if(!config.getString("type").equals(adTypeName))continue;
			Map<String,String> eventInfo=new HashMap<String,String>();
			eventInfo.put("adTypeName", adTypeName);
			eventInfo.put("adDisplayType",displayType);
			eventInfo.put("publishedAdConfigID",config.getString("CSDatabaseID") );
			eventInfo.put("adPointName", adPointName);
			Map<String,String> moreArguments=currentAdAdapter.getExtraArgumentsForAnalytics(event);
			if(moreArguments!=null){
				eventInfo.putAll(moreArguments);
			}
			Analytics.logEvent(event,eventInfo);
			break;
		}
	}
	
}
