package com.welronix.sauron.ads.adapters;

import android.provider.Settings;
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
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AdMobAdapter extends BannerAdAdapter implements AdListener {

	private AdView adMobAd;

	private String publisherID;

	private long lastClick;

	private AdSize adSize;

	/**
	 * The AdMob ID for this device, if we ever find it. Use the
	 * AdMobAdapter.getAdMobDeviceID() method to get the hash, since it figures
	 * out all the necessary information.
	 */
	private static String deviceHash = null;

	/**
	 * Returns the hash that represents this device to AdMob.
	 * <p>
	 * The hash is an MD5 hash of the "Settings.Secure.ANDROID_ID" setting.
	 * If that setting is null, "emulator" is hashed instead.
	 * 
	 * @return The hash that's used by AdMob to represent this device, or
	 *         <code>null</code> if we couldn't find or construct it.
	 */
	static String getAdMobDeviceID() {
		if (deviceHash == null) {
			// Get the ANDROID_ID setting, if we can
			String deviceID = Settings.Secure.getString(ConcreteApplication.getConcreteApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

			if (deviceID == null) {
				// If we can't get it, use "emulator" instead
				deviceID = "emulator";
			}

			// Hash the ID
			String md5Hash = md5Hash(deviceID);
			// md5Hash returns null only for a null or empty input.
			if (md5Hash == null) {
				// No hash could be made from an empty ID
				return null;
			}
			deviceHash = md5Hash.toUpperCase(Locale.US);
		}

		return deviceHash;
	}

	/**
	 * Generates an MD5 hash of a string as 32 uppercase hex digits.
	 * <p>
	 * If MD5 is unavailable, the first 32 characters of the input are
	 * returned instead.
	 * </p>
	 * 
	 * @param s
	 *            The string to hash
	 * @return The MD5 hash, or <code>null</code> for a null or empty string
	 */
	private static String md5Hash(String s) {
		String result = null;

		if (s != null && s.length() > 0) {
			try {
				MessageDigest m = MessageDigest.getInstance("MD5");
				// Bytes use the default charset but only s.length() of them are hashed, which
				// matches only when each char encodes to one byte.
				m.update(s.getBytes(), 0, s.length());
				// signum 1 keeps the digest positive; %032X pads with leading zeros to 32
				// uppercase hex digits.
				result = String.format("%032X", new BigInteger(1, m.digest()));
			} catch (NoSuchAlgorithmException e) {
				// Not expected, MD5 is a standard algorithm
				result = s.substring(0, 32);
			}
		}

		return result;
	}

	protected AdMobAdapter(Dictionary data, AdPoint adPoint) {
		super(data, adPoint);

		publisherID = data.getString("key");

		Size dimensions = data.getSize("adSize", null);
		int width, height;
		if (dimensions != null) {
			width = (int)dimensions.width;
			height = (int)dimensions.height;
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Converts the maximum banner size from pixels to density-independent units before
			// matching AdMob sizes; e.g. 960x150 px at density 2.0 gives 480x75, which selects
			// IAB_BANNER.
			float scaleFactor = 1f / metrics.density;
			Size maxSize = ((BannerAdPoint)adPoint).getMaxBannerSize();
			width = (int)(maxSize.width * scaleFactor);
			height = (int)(maxSize.height * scaleFactor);
		}

		// Checked from largest area down; a 728x250 space gets IAB_MRECT because that test comes
		// first.
		if (width >= 300 && height >= 250) {
			adSize = AdSize.IAB_MRECT;
		} else if (width >= 728 && height >= 90) {
			adSize = AdSize.IAB_LEADERBOARD;
		} else if (width >= 468 && height >= 60) {
			adSize = AdSize.IAB_BANNER;
		} else {
			// don't do anything special for anything smaller, AdMob doesn't
			// have any other options for us
			adSize = AdSize.BANNER;
		}
	}

	@Override
	protected void unloadAd() {
		adMobAd = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		if (adMobAd == null) {
			loadAd();
		} else {
			Sauron.logV("CS AdMob: Sending a request");
			AdRequest request = new AdRequest();
			setupRequestWithUserInfo(request);
			adMobAd.loadAd(request);
		}
	}

	public static void setupRequestWithUserInfo(AdRequest request) {
		if (UserInfoHelper.getGender() != null) {
			// Any gender string other than "male", in any case, is sent as FEMALE.
			if (UserInfoHelper.getGender().toLowerCase().equals("male")) {
				request.setGender(AdRequest.Gender.MALE);
			} else {
				request.setGender(AdRequest.Gender.FEMALE);
			}
		}
		if (UserInfoHelper.getBirthdayAsDate() != null) {
			request.setBirthday(UserInfoHelper.getBirthdayAsDate());
		}
		if (UserInfoHelper.getInterests() != null) {
			// Interests are comma-separated; entries are not trimmed, and duplicates collapse in
			// the set.
			String[] interests = UserInfoHelper.getInterests().split(",");
			Set<String> keywords = new HashSet<String>();
			for (String string : interests) {
				keywords.add(string);
			}
			request.setKeywords(keywords);
		}
		if (UserInfoHelper.getLocation() != null) {
			request.setLocation(UserInfoHelper.getLocation());
		}
	}

	@Override
	protected void loadAd() {
		if (adMobAd == null) {
			adMobAd = new AdView(ConcreteApplication.getConcreteApplication(), adSize, publisherID);
			// Zero size layout params; the ad point is expected to size and place the view.
			adMobAd.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			adMobAd.setAdListener(this);
			// With adMobAd just set, this sends the first request instead of recursing into
			// loadAd.
			loadFreshBannerAd();
		}
	}

	@Override
	public View getView() {
		return adMobAd;
	}

	@Override
	public String getType() {
		return "AdMob";
	}

	// -------------------------------------
	// AdListener methods
	// -------------------------------------

	@Override
	public void onDismissScreen(Ad ad) {
		Sauron.logV("CS AdMob: adViewWillDismissScreen");
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		Sauron.logV("CS AdMob: Did fail to receive ad");
		failedToLoadAd(errorCode, false);
	}

	private void doAdClick() {
		long now = System.currentTimeMillis();
		// Clicks within 1000 ms of the last counted one are ignored, since presenting a screen and
		// leaving the app can both fire for one tap.
		if (now - lastClick > 1000) {
			adClicked();
			lastClick = now;
		}
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		doAdClick();
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Sauron.logV("CS AdMob: adViewWillPresentScreen");
		doAdClick();
		willShowModalView();
		didShowModalView();
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Sauron.logV("CS AdMob: Did receive ad");
		loadedAd();
	}

}
