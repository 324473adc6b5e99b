/*
 * Shows InMobi banners through the banner base class and turns a configured or available size into
 * an InMobi slot id and a pixel size. The constructor builds one ad request filled from the user's
 * profile and picks the slot from a size in density-independent units. loadAd and
 * loadFreshBannerAd work together: the first call creates the view, and every later call loads a
 * new ad into it until unloadAd drops the view. InMobi callbacks are forwarded as load results,
 * clicks and modal show or hide.
 */
package com.welronix.sauron.ads.adapters;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

public class InMobiBannerAdapter extends BannerAdAdapter implements IMAdListener {

	private String appID;
	private IMAdView adView;
	/**
	 * Built once in the constructor, so user info that changes afterwards is not sent with later
	 * loads.
	 */
	private IMAdRequest request;
	private int desiredWidth;
	private int desiredHeight;
	/**
	 * The InMobi slot id sent to IMAdView; getDesiredAdWidth and getDesiredAdHeight report the
	 * matching size in pixels.
	 */
	private int adSize;

	protected InMobiBannerAdapter(Dictionary networkDictionary, AdPoint point) {
		super(networkDictionary, point);
		
		this.appID = networkDictionary.getString("appID");
		this.request = new IMAdRequest();
		InMobiBannerAdapter.setupRequestWithUserInfo(this.request);
		
		DisplayMetrics metrics = new DisplayMetrics();
		ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scale = metrics.density;
		
		int maxHeight;
		int maxWidth;
		// A configured size is taken as already in density-independent units, while the point's
		// maximum size is in pixels and is divided by the screen density.
		Size adSize = networkDictionary.getSize("adSize", null);
		if (adSize != null) {
			maxWidth = (int) adSize.width;
			maxHeight = (int) adSize.height;
		} else {
			Size maxSize = ((BannerAdPoint) point).getMaxBannerSize();
			maxWidth = (int) (maxSize.width / scale);
			maxHeight = (int) (maxSize.height / scale);
		}
		
		// InMobi ad unit ids
		if (maxWidth >= 300 && maxHeight >= 250) {
			this.adSize = 10;
			this.desiredWidth = (int) (300 * scale);
			this.desiredHeight = (int) (250 * scale);
		} else if (maxWidth >= 728 && maxHeight >= 90) {
			this.adSize = 11;
			this.desiredWidth = (int) (728 * scale);
			this.desiredHeight = (int) (90 * scale);
		} else if (maxWidth >= 120 && maxHeight >= 600) {
			this.adSize = 13;
			this.desiredWidth = (int) (120 * scale);
			this.desiredHeight = (int) (600 * scale);
		} else if (maxWidth >= 468 && maxHeight >= 60) {
			this.adSize = 12;
			this.desiredWidth = (int) (468 * scale);
			this.desiredHeight = (int) (60 * scale);
		} else {
			this.adSize = 15;
			this.desiredWidth = (int) (320 * scale);
			this.desiredHeight = (int) (50 * scale);
		}
	}
	
	/**
	 * Static so the interstitial adapter can fill its request the same way; only fields that are
	 * present are set.
	 */
	public static void setupRequestWithUserInfo(IMAdRequest request) {
		if (UserInfoHelper.getGender() != null) {
			// The match ignores case, and any value other than "male" is sent as female.
			if (UserInfoHelper.getGender().toLowerCase().equals("male"))
				request.setGender(IMAdRequest.GenderType.MALE);
			else
				request.setGender(IMAdRequest.GenderType.FEMALE);
		}
		if (UserInfoHelper.getBirthdayAsCalendar() != null) {
			request.setDateOfBirth(UserInfoHelper.getBirthdayAsCalendar());
		}		
		if (UserInfoHelper.getEducation() != null) {
			boolean isCollege = false;
			boolean isHighSchool = false;
			// Each comma-separated entry must equal "college" or "high school" ignoring case, with
			// surrounding spaces kept; college wins if both appear, and no match gives Edu_None.
			String educationStr[] = UserInfoHelper.getEducation().split(",");
			for (String education : educationStr) {
				if (education.toLowerCase().equals("college"))
					isCollege = true;
				if (education.toLowerCase().equals("high school"))
					isHighSchool = true;
			}
			IMAdRequest.EducationType e = IMAdRequest.EducationType.Edu_None;
			if (isCollege)
				e = IMAdRequest.EducationType.Edu_SomeCollege;
			else if (isHighSchool)
				e = IMAdRequest.EducationType.Edu_HighSchool;
			request.setEducation(e);
		}
		if (UserInfoHelper.getInterests() != null) {
			request.setInterests(UserInfoHelper.getInterests());
		}
		if (UserInfoHelper.getLocation() != null) {
			request.setCurrentLocation(UserInfoHelper.getLocation());
		}
	}
	
	@Override
	public int getDesiredAdWidth() {
		return desiredWidth;
	}

	@Override
	public int getDesiredAdHeight() {
		return desiredHeight;
	}
	
	@Override
	protected void unloadAd() {
		// Dropping the view makes the next loadFreshBannerAd go through loadAd and build a new
		// one.
		adView = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		if (adView == null) {
			loadAd();
		} else {
			adView.loadNewAd(request);
		}
	}

	@Override
	protected void loadAd() {
		Sauron.logV("CS InMobi Banner: loadAd");
		if (adView == null) {
			adView = new IMAdView(ConcreteApplication.getConcreteApplication(), this.adSize, this.appID);
			adView.setIMAdListener(this);
			// -1 turns automatic refresh off
			adView.setRefreshInterval(-1);
			adView.setAnimationType(IMAdView.AnimationType.ANIMATION_OFF);
			adView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		}
		// The view exists by now, so this call loads an ad into it and does not come back to
		// loadAd.
		loadFreshBannerAd();
	}
	
	@Override
	public View getView() {
		return adView;
	}

	@Override
	public String getType() {
		return "InMobiBanner";
	}

	@Override
	public void onAdRequestCompleted(IMAdView imAd) {
		Sauron.logV("CS InMobi Banner: onadRequestCompleted ad size id = "+imAd.getSlotId());
		loadedAd();
	}

	@Override
	public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
		Sauron.logV("CS InMobi Banner: Did fail to receive ad error = "+errorCode);
		// The second argument is true only for an invalid app ID; every other error passes false.
		failedToLoadAd(errorCode, errorCode == IMAdRequest.ErrorCode.INVALID_APP_ID);
	}

	@Override
	public void onDismissAdScreen(IMAdView adView) {
		Sauron.logV("CS InMobi Banner: on dismiss ad screen");
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onLeaveApplication(IMAdView adView) {
		Sauron.logV("CS InMobi Banner: on leave app");
		adClicked();
	}

	@Override
	public void onShowAdScreen(IMAdView adView) {
		Sauron.logV("CS InMobi Banner: on show ad screen");
		adClicked();
		willShowModalView();
		didShowModalView();
	}
}
