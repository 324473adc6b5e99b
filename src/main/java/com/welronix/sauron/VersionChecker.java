/*
 * Shows a one-time update prompt when the loaded Sauron configuration holds an "expired"
 * dictionary. doInitialize must run before the configuration notification is posted;
 * configurationLoaded then unregisters, builds the dialog and clears the static reference, leaving
 * the dialog listeners to keep the instance alive. A critical entry halts the Director behind an
 * empty scene and a non-cancelable dialog whose only button leaves the app; otherwise the Director
 * is paused until the user closes the dialog. Text comes from the configuration, then the
 * StringFetcher, then English defaults.
 */
package com.welronix.sauron;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.Formatter;
import java.util.Stack;

class VersionChecker
{
  /**
   * Holds the instance until the notification arrives; dialogDismissed and directorStopped,
   * guarded by the instance lock, settle which comes first, the main-thread stop or the dialog
   * being closed.
   */
  private static VersionChecker checker;
  private boolean dialogDismissed;
  private boolean directorStopped;
  private static String urlString;

  static void doInitialize()
  {
    checker = new VersionChecker();
    NotificationCenter.getDefaultCenter().addObserver(checker, "configurationLoaded", "SauronConfigurationLoadedNotification", null);
  }
  
  void configurationLoaded(Notification notification)
  {
    // Unregisters first so a repeated configuration notification does not reach this instance
    // again.
    NotificationCenter.getDefaultCenter().removeObserver(this);
    
    Dictionary configuration = Sauron.getConfig().getDictionary("expired", false);
    if (configuration != null)
    {
      failVersionCheck(configuration);
    }
    
    checker = null;
  }
  
  private void restartDirector()
  {
    // If the dialog closes before the stop Runnable ran, the flag makes that Runnable skip the
    // stop; if it already stopped the Director, the Director is started again here.
    synchronized (this)
    {
      dialogDismissed = true;
      if (directorStopped)
      {
        Director.start();
      }
    }
  }
  
  private void failVersionCheck(Dictionary configuration)
  {
    final boolean critical = configuration.getBoolean("critical", false);
    // Director changes run on the main thread while the dialog is built below, so dismissal may
    // happen first; the synchronized flags handle either order.
    Director.runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (critical)
        {
          // Critical path: a single empty Scene at 1 fps replaces the stack, and the Director
          // stays stopped because critical dialogs never call restartDirector.
          Stack<Scene> stack = new Stack<Scene>();
          stack.add(new Scene());
          Director.stop();
          Director.setSceneStack(stack);
          Director.setMaxFrameRate(1.0f);
        }
        else
        {
          synchronized (VersionChecker.this)
          {
            if (!dialogDismissed)
            {
              directorStopped = true;
              Director.stop();
            }
          }
        }
      }
    });
    StringFetcher stringFetcher = Sauron.getStringFetcher();
    
    // Configuration text wins; otherwise the message is built from a localized format and the app
    // name, or from English text when no StringFetcher exists.
    String message = PropertyListFetcher.convertToLocalizedString(configuration.getString("message"));
    if (message == null)
    {
      String format = null;
      String appName = getAppName();
      if (appName == null)
      {
        appName = stringFetcher != null ? stringFetcher.getString("CSMarketingVersionExpireGenericAppName") : "this application";
      }
      if (stringFetcher != null)
      {
        if (critical)
        {
          format = stringFetcher.getString("CSMarketingVersionCriticalExpireMessageFormat");
        }
        else
        {
          format = stringFetcher.getString("CSMarketingVersionExpireMessageFormat");
        }
        try
        {
          Formatter formatter = new Formatter();
          // If formatting throws, the unformatted string is used as the message instead.
          message = formatter.format(format, appName).toString();
        }
        catch (Exception e)
        {
          // fall back to the unformatted message
          message = format;
        }
      }
      else if (critical)
      {
        message = "There is an important update available for " + appName + ". You need to update now.";
      }
      else
      {
        message = "There is an update available for " + appName + ".";
      }
    }
    String defaultTitle;
    if (critical)
    {
      defaultTitle = (stringFetcher != null ? stringFetcher.getString("CSMarketingVersionCriticalExpireTitle") : "Update Required");
    }
    else
    {
      defaultTitle = (stringFetcher != null ? stringFetcher.getString("CSMarketingVersionExpireTitle") : "Update Available");
    }
    String title = PropertyListFetcher.convertToLocalizedString(configuration.getString("title"), defaultTitle);
    String defaultButton = stringFetcher != null ? stringFetcher.getString("CSMarketingVersionExpireButton") : "Install Update Now";
    String buttonTitle = PropertyListFetcher.convertToLocalizedString(configuration.getString("buttonTitle"), defaultButton);
    // Kept in a static field for the button listener; null sends the user to the app store
    // instead.
    urlString = PropertyListFetcher.convertToLocalizedString(configuration.getString("url"), null);

    AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication()).setTitle(title).setMessage(message).setPositiveButton(buttonTitle, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (urlString != null)
          ConcreteApplication.getConcreteApplication().gotoURL(urlString);
        else
        {
          AppInstanceInfo.getStore().openStore();
        }
        // Either way the app terminates after opening the update target.
        ConcreteApplication.getConcreteApplication().terminate();
      }
      
    });
    if (critical)
    {
      // Back and outside taps cannot close a critical dialog, so its only exit is the update
      // button.
      builder.setCancelable(false);
    }
    else
    {
      String defaultCancel = stringFetcher != null ? stringFetcher.getString("CSMarketingVersionExpireCancelButton") : "Continue";
      String cancelTitle = PropertyListFetcher.convertToLocalizedString(configuration.getString("cancelTitle"), defaultCancel);
      // Both the cancel button and a back or outside dismissal restart the Director.
      builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          restartDirector();
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          restartDirector();
        }
      });
    }
    Dialog dialog = builder.create();
    dialog.show();
  }
  
  /**
   * Reads the label from the package manager, returning null on any failure so the caller falls
   * back to a generic name.
   */
  private static String getAppName()
  {
    String appName = null;
    try
    {
      ApplicationInfo appInfo;
      PackageManager packageManager = ConcreteApplication.getConcreteApplication().getApplicationContext().getPackageManager();
      appInfo = packageManager.getApplicationInfo(AppInstanceInfo.getPackageName(), 0);
      appName = packageManager.getApplicationLabel(appInfo).toString();
    }
    catch (Exception e)
    {}
    return appName;
  }
}
