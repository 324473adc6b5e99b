/*
 * Caches the logged-in Facebook user's profile fields in shared preferences and tracks a
 * best-known device location in static state. Loading the class registers facebookWatcher for
 * "FacebookAuthenticatedChanged" and, if a user is already logged in, calls updateUserInfo at
 * once. Both paths store the names and birthday from the local user object, then ask Graph "/me"
 * for more fields; ReportInfoListener writes that reply through the setters and then posts
 * FACEBOOK_USER_INFO_CHANGED_NOTIFICATION. Every setter removes its key on null, so getters return
 * null for fields the last reply lacked. Location work is separate:
 * startListeningForLocationChanges feeds fixes through isBetterLocation into bestLocation for
 * about a minute.
 */
package com.welronix.sauron;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.welronix.sauron.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoHelper
{

  /**
   * Posted once a "/me" reply has been handled, even after a JSONException; not posted when the
   * reply has no JSON object or carries an "error" key.
   */
  public static final String FACEBOOK_USER_INFO_CHANGED_NOTIFICATION = "FacebookUserInfoChanged";

  /**
   * Preference keys for the cached profile fields; each is written only through
   * setOrRemovePreference.
   */
  private static String FB_GENDER_KEY = "FACEBOOK_GENDER_KEY";
  private static String FB_BIRTHDAY_KEY = "FACEBOOK_BIRTHDAY_KEY";
  private static String FB_LANGUAGE_KEY = "FACEBOOK_LANGUAGE_KEY";
  private static String FB_POLITICAL_KEY = "FACEBOOK_POLITICAL_KEY";
  private static String FB_MARITAL_KEY = "FACEBOOK_MARITAL_KEY";
  private static String FB_EDUCATION_KEY = "FACEBOOK_EDUCATION_KEY";
  private static String FB_INTERESTS_KEY = "FACEBOOK_INTERESTS_KEY";
  private static String FB_NAME_KEY = "FACEBOOK_NAME_KEY";
  private static String FB_FIRST_NAME_KEY = "FACEBOOK_FIRST_NAME_KEY";
  private static String FB_LAST_NAME_KEY = "FACEBOOK_LAST_NAME_KEY";

  /**
   * locationListener is set only after locationManager has been assigned, so
   * stopListeningForLocationChanges can use the manager whenever the listener is non-null.
   */
  private static LocationManager locationManager;
  private static LocationListener locationListener;
  private static Location bestLocation;
  /**
   * Listening window of 60000 ms before updates are stopped; TWO_MINUTES (120000 ms) is the age
   * gap past which isBetterLocation decides on time alone.
   */
  private static final long TIME_TO_REFINE_LOCATION = 1000 * 60;
  private final static int TWO_MINUTES = 1000 * 60 * 2;

  /**
   * Re-fetches profile data on each authentication change, but only while info is available and
   * the user is logged in; a logout leaves the cached values in place.
   */
  private static NotificationCenter.NotificationRunnable facebookWatcher = new NotificationCenter.NotificationRunnable()
  {
    public void run(Notification notification)
    {
      if (FacebookInterface.hasFacebookInfo() && FacebookInterface.isLoggedIn())
      {
        updateUserInfo();
      }
    }
  };

  /**
   * Observer of notifications
   */
  private static Object facebookObservervationReceipt = NotificationCenter.getDefaultCenter().addObserver("FacebookAuthenticatedChanged", null, facebookWatcher);

  /**
   * Covers a user already logged in when the class first loads, since the observer above only
   * reacts to later changes.
   */
  static
  {
    if (FacebookInterface.hasFacebookInfo() && FacebookInterface.isLoggedIn())
    {
      updateUserInfo();
    }
  }

  /**
   * Stores the logged-in user's birthday and names, then requests the remaining
   * profile fields (gender, locale, interests, etc.) from Facebook.
   */
  private static void updateUserInfo()
  {
    Bundle userInfoParams = new Bundle();
    // With no logged-in user object nothing is stored or requested, so earlier cached values stay.
    GraphUser currentUserInfo = FacebookInterface.getLoggedInUser();
    if (currentUserInfo != null)
    {
      UserInfoHelper.setBirthday(currentUserInfo.getBirthday());
      UserInfoHelper.setFirstName(currentUserInfo.getFirstName());
      UserInfoHelper.setSurname(currentUserInfo.getLastName());
      UserInfoHelper.setName(currentUserInfo.getName());
      // The remaining fields need this Graph request, which is answered asynchronously by
      // ReportInfoListener.
      userInfoParams.putString("fields", "gender, locale, interests, political, education, relationship_status");
      FacebookInterface.makeRequest("/me", userInfoParams, new ReportInfoListener());
    }
  }

  /**
   * Null deletes the key so getters return null rather than a stale value from an earlier user or
   * reply.
   */
  private static void setOrRemovePreference(String key, String value)
  {
    if (value != null)
    {
      Preferences.getSharedPreferences().set(key, value);
    } else
    {
      Preferences.getSharedPreferences().remove(key);
    }

  }

  private static class ReportInfoListener implements Request.Callback
  {
    public void onCompleted(Response response)
    {
      // A missing response, graph object or inner JSON drops the reply without storing anything or
      // posting the change notification.
      GraphObject graphObject = response == null ? null : response.getGraphObject();
      JSONObject jsonObject = graphObject == null ? null : graphObject.getInnerJSONObject();

      if (jsonObject != null)
      {
        processJSONResponse(jsonObject);
      }
    }

    private void processJSONResponse(JSONObject jsonResponse)
    {
      try
      {
        JSONObject jsonObject = jsonResponse;
        // An error payload stops processing before any field is touched and skips the
        // notification, so earlier values survive a failed request.
        if (jsonObject.has("error"))
        {
          Log.v("CSFacebook", "Got an error when getting basic user info: " + jsonObject.get("error"));
          return;
        } else
        {
          // Missing keys map to null and so remove the stored value; a present key overwrites it.
          setGender(getStringOrNull(jsonObject, "gender"));
          setLanguage(getStringOrNull(jsonObject, "locale"));
          setPolitical(getStringOrNull(jsonObject, "political"));
          setMaritalStatus(getStringOrNull(jsonObject, "relationship_status"));

          if (jsonObject.has("interests"))
          {
            // Expects interests as an object whose "data" array holds objects with a "name"; any
            // other shape throws JSONException, keeping the fields set above and skipping
            // education.
            JSONArray interestsJSON = jsonObject.getJSONObject("interests").getJSONArray("data");
            String[] interestsArray = new String[interestsJSON.length()];
            for (int i = 0; i < interestsJSON.length(); i++)
            {
              interestsArray[i] = interestsJSON.getJSONObject(i).getString("name");
            }
            setInterests(interestsArray);
          } else
          {
            setInterests(null);
          }

          if (jsonObject.has("education"))
          {
            // Only each entry's "type" is kept, e.g. two entries typed "High School" and "College"
            // become {"High School", "College"}.
            JSONArray educationJSON = jsonObject.getJSONArray("education");
            String[] educationArray = new String[educationJSON.length()];
            for (int i = 0; i < educationJSON.length(); i++)
            {
              String type = educationJSON.getJSONObject(i).getString("type");
              educationArray[i] = type;
            }
            setEducation(educationArray);
          } else
          {
            setEducation(null);
          }
        }
      } catch (JSONException e)
      {
        // Swallowed so the notification below still fires with whatever was stored before the
        // failure.
        Log.v("CSFacebook", "Report Info error " + e);
      }
      NotificationCenter.getDefaultCenter().postNotification(FACEBOOK_USER_INFO_CHANGED_NOTIFICATION, null);
    }

    /**
     * Unlike getString alone, an absent key yields null instead of throwing.
     */
    private String getStringOrNull(JSONObject jsonObject, String key) throws JSONException
    {
      String value = null;
      if (jsonObject.has(key))
      {
        value = jsonObject.getString(key);
      }
      return value;
    }

  }

  public static void setGender(String gender)
  {
    setOrRemovePreference(FB_GENDER_KEY, gender);
  }

  public static String getGender()
  {
    return Preferences.getSharedPreferences().getString(FB_GENDER_KEY);
  }

  public static void setBirthday(String dateOfBirth)
  {
    setOrRemovePreference(FB_BIRTHDAY_KEY, dateOfBirth);
  }

  /**
   * Gets the birthday as a string.
   *
   * @return date of birth as string (mm/dd/yyyy) or null if date of birth is not available
   */
  public static String getBirthdayAsString()
  {
    return Preferences.getSharedPreferences().getString(FB_BIRTHDAY_KEY);
  }

  /**
   * Gets the birthday as a Date.
   *
   * @return Date object for this user's birthday, or null if the birthday is not available
   */
  public static Date getBirthdayAsDate()
  {
    Date date = null;
    if (getBirthdayAsString() != null)
    {
      // Locale.US keeps parsing independent of the device locale; a stored string not in
      // MM/dd/yyyy form yields null through the swallowed ParseException.
      DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
      try
      {
        date = dateFormat.parse(getBirthdayAsString());
      } catch (ParseException e)
      {
        // don't care.
      }
    }
    return date;
  }

  /**
   * Gets the birthday as a Calendar instance.
   *
   * @return Calendar instance for this user's birthday, or null if the birthday is not available
   */
  public static Calendar getBirthdayAsCalendar()
  {
    Calendar currentUserBirthday = null;
    Date birthday = getBirthdayAsDate();
    if (birthday != null)
    {
      currentUserBirthday = Calendar.getInstance();
      currentUserBirthday.setTime(birthday);
    }
    return currentUserBirthday;
  }

  /**
   * Find the age of the user.
   *
   * @return The user's age or zero if not available
   */
  public static int getAge()
  {
    int age = 0;
    Calendar currentUserBirthday = getBirthdayAsCalendar();
    if (currentUserBirthday != null)
    {

      Calendar today = Calendar.getInstance();
      // Year difference, reduced by one while this year's birthday is still ahead; && binds
      // tighter than ||, so the test reads month later, or same month with a later day. E.g. a
      // difference of 30 becomes 29 when the birthday month is 8 and today's is 3.
      age = today.get(Calendar.YEAR) - currentUserBirthday.get(Calendar.YEAR);
      if ((currentUserBirthday.get(Calendar.MONTH) > today.get(Calendar.MONTH)) || (currentUserBirthday.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && currentUserBirthday.get(Calendar.DATE) > today.get(Calendar.DATE))
      {
        age--;
      }
    }
    return age;
  }

  public static void setLanguage(String language)
  {
    setOrRemovePreference(FB_LANGUAGE_KEY, language);
  }

  /**
   * @return the stored Facebook locale string, or null if not available
   */
  public static String getLanguageCode()
  {
    return Preferences.getSharedPreferences().getString(FB_LANGUAGE_KEY);
  }

  public static void setPolitical(String political)
  {
    setOrRemovePreference(FB_POLITICAL_KEY, political);
  }

  public static String getPolitical()
  {
    return Preferences.getSharedPreferences().getString(FB_POLITICAL_KEY);
  }

  public static void setMaritalStatus(String glumpyStatus)
  {
    setOrRemovePreference(FB_MARITAL_KEY, glumpyStatus);
  }

  public static String getMaritalStatus()
  {
    return Preferences.getSharedPreferences().getString(FB_MARITAL_KEY);
  }

  public static void setEducation(String[] educationArray)
  {
    String educationStr = null;
    if (educationArray != null && educationArray.length > 0)
    {
      // Tokens are joined with no separator, e.g. {"A", "B"} stores "AB"; null or an empty array
      // removes the key.
      educationStr = "";
      for (String educationToken : educationArray)
      {
        educationStr += educationToken;
      }
    }
    setOrRemovePreference(FB_EDUCATION_KEY, educationStr);
  }

  public static String getEducation()
  {
    return Preferences.getSharedPreferences().getString(FB_EDUCATION_KEY);
  }

  public static void setInterests(String[] interestsArray)
  {
    String interestsStr = null;
    if (interestsArray != null && interestsArray.length > 0)
    {
      // Same joining as setEducation: no separator, and null or an empty array removes the key.
      interestsStr = "";
      for (String interestToken : interestsArray)
      {
        interestsStr += interestToken;
      }
    }
    setOrRemovePreference(FB_INTERESTS_KEY, interestsStr);
  }

  public static String getInterests()
  {
    return Preferences.getSharedPreferences().getString(FB_INTERESTS_KEY);
  }

  public static String getName()
  {
    return Preferences.getSharedPreferences().getString(FB_NAME_KEY);
  }

  public static void setName(String name)
  {
    setOrRemovePreference(FB_NAME_KEY, name);
  }

  public static String getFirstName()
  {
    String firstName = Preferences.getSharedPreferences().getString(FB_FIRST_NAME_KEY);
    // Falls back to the first space-separated token of the full name, e.g. "Ann Lee" gives "Ann";
    // with no full name either, the stored null or empty value is returned.
    if (firstName == null || firstName.length() == 0)
    {
      String name = getName();
      if (name != null) firstName = name.split(" ")[0]; // just in case I've been sent the name without setting first name.
    }
    return firstName;
  }

  public static void setFirstName(String firstName)
  {
    setOrRemovePreference(FB_FIRST_NAME_KEY, firstName);
  }

  public static String getSurname()
  {
    String surname = Preferences.getSharedPreferences().getString(FB_LAST_NAME_KEY);
    if (surname == null || surname.length() == 0)
    {
      String name = getName();
      if (name != null)
      {
        String[] nameTokens = name.split(" ");
        if (nameTokens.length > 1)   //Something is the first name and something else is the surname.
        {
          // The last token is taken, so "Ann Marie Lee" gives "Lee"; a one-word name leaves the
          // stored null or empty value.
          surname = nameTokens[nameTokens.length - 1];
        }
      }
    }
    return surname;
  }

  public static void setSurname(String lastName)
  {
    setOrRemovePreference(FB_LAST_NAME_KEY, lastName);
  }

  public static Location getLocation()
  {
    // Null until a last-known or live fix is recorded; keeps its value after listening stops.
    return bestLocation;
  }

  @SuppressWarnings("deprecation")
  public static void startListeningForLocationChanges()
  {
    try
    {
      // Returns only when both fine and coarse permission are refused; either one lets listening
      // start.
      if(ConcreteApplication.getConcreteApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
          ConcreteApplication.getConcreteApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
        // Not allowed to use location for this app
        return;
      }

      locationManager = (LocationManager)ConcreteApplication.getConcreteApplication().getSystemService(Context.LOCATION_SERVICE);

      // Drops the listener from any earlier call so at most one is registered at a time.
      stopListeningForLocationChanges();
      locationListener = new LocationListener()
      {

        public void onLocationChanged(Location location)
        {
          locationRecieved(location);
        }

        public void onProviderDisabled(String provider)
        {
        }

        public void onProviderEnabled(String provider)
        {
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
      };

      // Requests are made on the UI thread, whose Looper delivers the listener callbacks and lets
      // the Handler below be created.
      ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){

        public void run(){
          try{
            // Seeds bestLocation with the cached network fix, replacing any earlier value; the
            // result may be null.
            UserInfoHelper.bestLocation = UserInfoHelper.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Zero minimum time and distance ask for every update the network provider reports.
            UserInfoHelper.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

            new Handler().postDelayed(new Runnable() {
              public void run() {
                stopListeningForLocationChanges();
              }
            }, TIME_TO_REFINE_LOCATION);
          }catch(Exception e1){
            Sauron.logV("Exception while trying to get location from inside runnable: "+e1);
          }
        }
      });


    }catch(Exception e)
    {
      Sauron.logV("Exception while trying to get location: "+e);
    }

  }

  public static void stopListeningForLocationChanges()
  {
    if(locationListener != null){
      locationManager.removeUpdates(locationListener);
      locationListener = null;
    }
  }

  private static void locationRecieved(Location location){
    if(isBetterLocation(location, bestLocation)){
      bestLocation = location;
    }
  }

  /**
   * Decides in order: any fix beats none; more than two minutes newer wins and more than two
   * minutes older loses; then more accurate wins, newer and not less accurate wins, and newer from
   * the same provider wins unless over 200 m worse. E.g. 30 s newer, accuracy 50 vs 20, same
   * provider: delta 30 is less accurate but under 200, so true.
   */
  private  static boolean isBetterLocation(Location location, Location currentBestLocation){
    if(currentBestLocation == null){
      return true;
    }

    // check if new location is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    boolean isNewer = timeDelta > 0;

    if(isSignificantlyNewer){
      return true;
    } else if(isSignificantlyOlder){
      return false;
    }

    // Check whether the location is more accurate;
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessaccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Check to see whether the locations are from the same provider.
    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

    // Best determination if better.
    if(isMoreAccurate){
      return true;
    } else if( isNewer && !isLessaccurate){
      return true;
    } else if( isNewer && !isSignificantlyLessAccurate && isFromSameProvider){
      return true;
    }

    return false;
  }

  /** Checks whether two providers are the same */
  private static boolean isSameProvider(String provider1, String provider2) {
    // Two null providers count as the same.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }
}
