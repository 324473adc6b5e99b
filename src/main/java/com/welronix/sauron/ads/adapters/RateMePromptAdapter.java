/*
 * Decides whether to ask the user to rate the app, and runs a two-step prompt when the ad system
 * shows it as an interstitial. The constructor reads the persisted preferences once. loadAd
 * reports a load only when the popup is allowed for this version and enough session time has
 * passed since the last prompt. showInterstitial stops the Director and opens the first dialog,
 * whose choice leads either to the store-rating dialog or to a feedback path. These paths end by
 * firing the hide callbacks and restarting the Director, either directly or from a resume hook set
 * up before the email chooser opens.
 */
package com.welronix.sauron.ads.adapters;

import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

public class RateMePromptAdapter extends InterstitialAdAdapter
{
	private static final String LAST_PROMPTED_TIME_KEY = "CSMarketing:CSRatemePopup:lastPromptedTime";
	private static final String LAST_RATED_VERSION_KEY = "CSMarketing:CSRatemePopup:lastRatedVersion";
	private static final String DONT_SHOW_AGAIN_KEY = "CSMarketing:CSRatemePopup:dontShowAgain";
	/**
	 * Required gap between prompts: sessionTime seconds times 1000, so the default of 1200 s
	 * becomes 1,200,000, compared against differences in AppInstanceInfo.getTotalSessionTime.
	 */
	long requiredSessionTime;
	/**
	 * Total session time when the prompt was last shown; loaded from preferences at construction
	 * and rewritten each time the first dialog opens.
	 */
	long lastSessionTime;
	
	/**
	 * Computed once at construction and cleared when a choice disables the popup, so later loadAd
	 * calls fail without rereading preferences.
	 */
	boolean popupCanBeShown;
	String rateURL;
	
	/**
	 * Choice from the first dialog, kept so that the second dialog and the feedback path can log
	 * it.
	 */
	FirstPromptChoice firstPromptChoice;
	private enum SecondPromptChoice
	{
		No,
		OK,
		Later
	}
	
	/**
	 * Declaration order must match the item order built in showFirstPrompt, because the click
	 * handler maps the item index through values().
	 */
	private static enum FirstPromptChoice
	{
		LoveIt("Love it!"), 
		LikeIt("Like it"), 
		NotCrazyAboutIt("Not crazy about it"), 
		HateIt("Hate it"),
		Cancelled("Cancel");
		
		public final String displayString;
		FirstPromptChoice(String displayString)
		{
			this.displayString = displayString;
		}
	};
	
	/*
	 * Meta-properties:
	 *   sessionTime (default 20*60 (i.e., 20m)) - how long (in seconds) to expect for a session
	 */
	
	protected RateMePromptAdapter(Dictionary data, AdPoint adPoint)
	{
		super(data, adPoint, false);
		
		lastSessionTime = Preferences.getSharedPreferences().getLong(LAST_PROMPTED_TIME_KEY);
		requiredSessionTime = (long)(1000*PropertyListFetcher.convertToDouble(data.get("sessionTime"), 20*60));
		
		popupCanBeShown = canShowPopupForThisVersion();
		rateURL = PropertyListFetcher.convertToString(data.get("rateURL"), null);
	}
	
	public String getType()
	{
		return "SystemRatePrompt";
	}

	protected void loadAd()
	{
		// The second argument is true only when the popup is barred for this version or forever,
		// and false when it is merely too soon since the last prompt.
		if (!popupCanBeShown || !sufficientSessionTimeElapsed())
			failedToLoadAd(null, !popupCanBeShown);
		else
			loadedAd();
	}
	
	@Override
	protected void showInterstitial()
	{
		// When this version is already rated, the four modal callbacks run back to back, so the
		// caller sees a complete show and hide with no dialog.
		if (Sauron.hasRatedThisVersion())
		{
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
		else
		{
			// The Director stays stopped until a dialog path calls Director.start. The prompt time
			// is saved so that the session interval still holds after a restart.
			Director.stop();
			showFirstPrompt();
			lastSessionTime = AppInstanceInfo.getTotalSessionTime();
			Preferences.getSharedPreferences().set(LAST_PROMPTED_TIME_KEY, lastSessionTime);
		}
	}
	
	
	private void showFirstPrompt()
	{
		willShowModalView();
		
		String[] buttons = {
			FirstPromptChoice.LoveIt.displayString,
			FirstPromptChoice.LikeIt.displayString,
			FirstPromptChoice.NotCrazyAboutIt.displayString,
			FirstPromptChoice.HateIt.displayString,
			FirstPromptChoice.Cancelled.displayString,
		};
		
		final AlertDialog.Builder b = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
			.setTitle("What do you think of our app?")
			.setCancelable(true)
			.setItems(buttons, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissedFirstPrompt(FirstPromptChoice.values()[which]);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissedFirstPrompt(FirstPromptChoice.Cancelled);
				}
			});
		
		// The builder is prepared on the calling thread but shown on the UI thread, and
		// didShowModalView is reported only after show has run.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				b.show();
				didShowModalView();
			}
		});
		
	}
	
	private void dismissedFirstPrompt(FirstPromptChoice choice)
	{
		firstPromptChoice = choice;
		// Only Cancel hides here: the like choices leave hiding to dismissedSecondPrompt, and the
		// dislike choices leave it to doFeedback.
		boolean needsHide = false;
		
		switch (choice)
		{
		case LoveIt:
			Sauron.logV("CSRatemePopup: Love it! selected; displaying next prompt");
			displayRatePopup();
			break;
		case LikeIt:
			Sauron.logV("CSRatemePopup: Like it selected; displaying next prompt");
			displayRatePopup();
			break;
		case NotCrazyAboutIt:
			Sauron.logV("CSRatemePopup: Not crazy about it selected; disabling popup forever.");
			// A negative answer blocks the prompt for all future versions before feedback is
			// offered.
			disallowPopupForever();
			doFeedback();
			break;
		case HateIt:
			Sauron.logV("CSRatemePopup: Hate it selected; disabling popup forever.");
			disallowPopupForever();
			doFeedback();
			break;
		case Cancelled:
			Sauron.logV("CSRatemePopup: Cancel selected; disabling popup for this version.");
			// Cancel blocks only the current version name, so a new version can prompt again.
			disallowPopupInThisVersion();
			Analytics.logEvent("Rate Prompt Completed", "Cancel", "firstPromptChoice");
			needsHide = true;
			break;
		}
		
		if (needsHide)
		{
			willHideModalView();
			didHideModalView();
			Director.start();
		}
	}
	
	private void displayRatePopup()
	{
		// Binds each button to a fixed SecondPromptChoice, so the dialog's which index is not
		// needed.
		class MyListener implements DialogInterface.OnClickListener
		{
			private SecondPromptChoice choice;
			public MyListener(SecondPromptChoice choice)
			{
				this.choice = choice;
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissedSecondPrompt(choice);
			}
		}
		
		new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
			.setMessage("Would you be so kind as to rate our app in the store?")
			.setPositiveButton("OK", new MyListener(SecondPromptChoice.OK))
			.setNeutralButton("Later", new MyListener(SecondPromptChoice.Later))
			.setNegativeButton("Never!", new MyListener(SecondPromptChoice.No))
			.show();
		
	}
	
	private void dismissedSecondPrompt(SecondPromptChoice choice)
	{
		// Relies on firstPromptChoice having been set by dismissedFirstPrompt before this dialog
		// opened.
		Analytics.logEvent("Rate Prompt Completed", firstPromptChoice.displayString, "firstPromptChoice", choice.name(), "secondPromptChoice");
		
		switch (choice)
		{
		case No:
			disallowPopupInThisVersion();
			break;
		// Opening the store counts as rated, so the prompt is blocked for this and all later
		// versions; No blocks only the current version.
		case OK:
			Sauron.gotoRateApp(rateURL);
			disallowPopupForever();
			break;
		case Later:
			// Nothing to do -- this is the default behavior
			break;
		}
		
		willHideModalView();
		didHideModalView();
	
		Director.start();
	}
	
	private boolean canShowPopupForThisVersion()
	{
		if (Preferences.getSharedPreferences().getBoolean(DONT_SHOW_AGAIN_KEY))
			return false;
		
		String lastVer = Preferences.getSharedPreferences().getString(LAST_RATED_VERSION_KEY);
		// A null stored version means no version was ever blocked, so the popup is allowed.
		if (lastVer != null && lastVer.equals(ConcreteApplication.getConcreteApplication().getVersionName()))
			return false;
		
		return true;
	}
	
	private boolean sufficientSessionTimeElapsed()
	{
		long currentTime = AppInstanceInfo.getTotalSessionTime();
		// The test is strictly greater: with the default 1,200,000 required, a last value of
		// 1,000,000 and a current value of 2,200,000 differ by exactly 1,200,000 and still return
		// false.
		return (currentTime - lastSessionTime > requiredSessionTime);
	}

	private void disallowPopupInThisVersion()
	{
		popupCanBeShown = false;
		String ver = ConcreteApplication.getConcreteApplication().getVersionName();
		Preferences.getSharedPreferences().set(LAST_RATED_VERSION_KEY, ver);
	}

	private void disallowPopupForever()
	{
		disallowPopupInThisVersion();
		// canShowPopupForThisVersion checks this flag first and ignores the version, so it blocks
		// every later version too.
		Preferences.getSharedPreferences().set(DONT_SHOW_AGAIN_KEY, true);
	}
	
	private void doFeedback()
	{
		String mailResult;
		boolean resetDirector;
		
		// Tries the feedback interface with true, then an email chooser, then the feedback
		// interface with false, and stops at the first that succeeds.
		if (Sauron.openUserFeedback(true))
		{
			mailResult = "Opened user feedback interface";
			resetDirector = true;
		}
		else if (composeFeedback())
		{
			// Director.start() will be called by composeFeedback when returning from the email activity
			mailResult = "Opened email client";
			// Hiding is left to the resume hook registered in composeFeedback; doing it here as
			// well would report the hide twice.
			resetDirector = false;
		}
		else if (Sauron.openUserFeedback(false))
		{
			mailResult = "No email available.  Opened user feedback interface.";
			resetDirector = true;
		}
		else
		{
			mailResult = "Couldn't find any feedback options";
			resetDirector = true;
		}
		
		Analytics.logEvent("Rate Prompt Completed", firstPromptChoice.displayString, "firstPromptChoice", mailResult, "mailResult");
		
		if (resetDirector)
		{
			willHideModalView();
			didHideModalView();
			Director.start();
		}
	}
	
	private boolean isIntentAvailable(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
		        PackageManager.MATCH_DEFAULT_ONLY);
		
		if (list.size() > 0)
		{
			return true;
		}
		
		return false;
	}
	
	private boolean composeFeedback()
	{
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, 
			new String[] { "feedback@studio.example" });
		
		String pkg = ConcreteApplication.getConcreteApplication().getPackage();
		// The subject uses only the last package segment, so com.a.game gives [game]. A name with
		// no dot, or whose only dot is at index 0, is used whole.
		int dot = pkg.lastIndexOf('.');
		if (dot > 0)
			pkg = pkg.substring(dot+1);
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, 
			String.format("Needs improvement! [%s]", pkg));
		
		// Returns false before registering the resume hook, so doFeedback can fall through to its
		// next option.
		if (!isIntentAvailable(ConcreteApplication.getConcreteApplication(), i))
			return false;
		
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				// The hook removes itself first, so it fires only on the first resume after the
				// chooser; it then restarts the Director and reports the hide.
				ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
				Director.start();
				willHideModalView();
				didHideModalView();
			}
		});
		ConcreteApplication.getConcreteApplication().startActivity(
			Intent.createChooser(i, "Let us know")
			);
		return true;
	}
	
	//===============================================================================
	// Analytics functions
	//===============================================================================
	
	private static boolean loggedAdNotFilledEvent = false;
	
	@Override
	public boolean shouldLogAdNotFilled()
	{
		// The flag is static, so only the first call in the process, across all instances, returns
		// true.
		boolean result = loggedAdNotFilledEvent == false;
		loggedAdNotFilledEvent = true;
		return result;
	}
}
