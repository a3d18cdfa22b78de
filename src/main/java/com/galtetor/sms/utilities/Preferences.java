/*
 * Wraps one private SharedPreferences file in static typed getters and setters, each keyed by a
 * string constant declared in this class. Every accessor goes through getPreferenceObject, which
 * returns either the readable preferences or a new Editor for the same file, and the caller casts
 * that Object to the matching type. Setters stage one or more values on their own editor and
 * commit synchronously, usually returning commit's success flag, while the counter helpers write
 * through setKeyInt and drop it. Some readers also write: getPopupCounter seeds a missing counter
 * and getExperimentLaunchCount stores its count back on every call. Experiment settings build a
 * separate set of keys per experiment number from a shared prefix and suffixes.
 */
package com.galtetor.sms.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtetor.sms.GalteTorApplication;

/**
 * Holds no instance state; every call re-reads or rewrites the stored file, so a value written by
 * one method is seen by the next call from anywhere in the process.
 */
public class Preferences
{
	/**
	 * Writes one int under the given key in its own committed edit; the commit result is
	 * discarded, so callers such as the counter helpers cannot tell whether the write reached
	 * storage.
	 */
	private static void setKeyInt(Context context, String keyName, int value)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(context, true);
		settings.putInt(keyName, value);
		settings.commit();
	}
	/**
	 * Returns SharedPreferences when writeable is false and an Editor when it is true; because the
	 * return type is Object, each caller must cast to the matching type, and a mismatched cast
	 * fails with ClassCastException at run time.
	 */
	private static Object getPreferenceObject(Context ctx, boolean writeable)
	{
		// Assumes the application object is a GalteTorApplication; any other application class
		// makes the cast throw ClassCastException.
		GalteTorApplication sharedDelegate = (GalteTorApplication)ctx.getApplicationContext();
		
		Object returnValue;
		
		if (writeable == false)
		{
			returnValue = sharedDelegate.getSharedPreferences("com.kii.galtetor.preferences", Context.MODE_PRIVATE); 
		}
		else
		{
			// edit() gives a new Editor on each call, so values staged by one accessor never ride
			// along in another accessor's commit.
			returnValue = sharedDelegate.getSharedPreferences("com.kii.galtetor.preferences", Context.MODE_PRIVATE).edit();
		}
		return returnValue;
	}
	// Hide unhide
	public static final String kPasswordWhenHiding = "preference-password-hiding";

	/**
	 * Experiment keys are the prefix plus the experiment number, optionally followed by one
	 * suffix: for experiment 3 the membership key is experiment-member-3 and the status key is
	 * experiment-member-3-status.
	 */
	private static final String kExperimentPrefix = "experiment-member-";
	private static final String kExperimentActiveSuffix = "-active";
	private static final String kExperimentGroupSuffix = "-subgroup";
	private static final String kExperimentCountSuffix = "-launch-count";
	private static final String kExperimentStatusSuffix = "-status";
	private static final String kExperimentResultSuffix = "-result";
	
	/**
	 * Known result values; getExperimentResult falls back to the waiting value when an experiment
	 * has no stored result, while setExperimentResult stores whatever string it receives.
	 */
	public static final String kExperimentResultWaiting = "waiting";
	public static final String kExperimentResultSucceeded = "succeeded";
	public static final String kExperimentResultDelayed = "delayed";
	public static final String kExperimentResultFailed = "failed";

	/**
	 * All keys share one preferences file, so each constant must stay distinct and must not equal
	 * a computed experiment or invited-thread key.
	 */
	private static final String kIsVibrateSet = "preferences-vibrate-set"; 
	private static final String kFolderSortOrder = "preferences-folder-sort-order";
	private static final String kGallerySortOrder = "preferences-gallery-sort-order";
	private static final String kServerPIN = "preferences-pin-server-saved";
	private static final String kFirstSmsHiddenCtr = "firstSmsHiddenCtr";
	private static final String kPopupCounter = "popupCounter";
	private static final String kOpenCounter = "openCounter";
	private static final String kHaveShownWelcome = "haveShownWelcome";
		
	private static final String kTemporaryPin = "preference-pin-temporary";
	private static final String kFinalPin = "preference-pin-final";
	private static final String kCachedEmail = "preference-email-cached";
	private static final String kFinalEmail = "preference-email-final";
	
	private static final String kWhatsNew = "preference-whatsnew";
	public static final String kHidePINVerified = "preference-hide-pin-verified";
	
	private static final String kNextRate = "preference-next-rate";

	private static final String kShowTellFriendFirst = "show-tell-friend-first";
	private static final String kMessageNotification = "message-notification";
	private static final String kIsCustomNotificationSet = "is-custom-notification-set";
	private static final String kSignupDate = "signup-date";
	/**
	 * Public prefix with the thread id appended, so thread 42 is stored under invited-thread-42.
	 */
	public static final String kInvitedThread = "invited-thread-";
	private static final String kRegistrationShown = "preferences-registration-shown";
	
	/**
	 * Key strings are persisted data: changing a spelling here leaves values already saved under
	 * the old key unread.
	 */
	private static final String kFacebookAuthToken = "facebook-auth-tooken";
	private static final String kFacebookAccesExpire = "facebook-access-expire";

	
	public static boolean hasInvitedThread(Context c, long threadId)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(c, false);
		// Any thread never passed to setInvitedThread reads as false.
		return settings.getBoolean(kInvitedThread + threadId, false);
	}
	public static boolean setInvitedThread(Context ctx, long threadId)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		// Only ever stores true; no method in this class clears the flag, so a marked thread stays
		// marked.
		settings.putBoolean(kInvitedThread + threadId, true);
		return settings.commit();
	}
	
	public static String getSignupDate(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// Returns the string exactly as the setter stored it, or null if it was never set.
		return settings.getString(kSignupDate, null);
	}
	public static boolean setSignupDate(Context ctx, String signupDate)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putString(kSignupDate, signupDate);
		return settings.commit();
	}

	public static boolean isCustomNotificationSet(Context c)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(c, false);
		return settings.getBoolean(kIsCustomNotificationSet, false);
	}
	public static boolean setIsCustomNotification(Context ctx, boolean on)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putBoolean(kIsCustomNotificationSet, on);
		return settings.commit();
	}
	public static boolean setMessageNotification(Context ctx, String pin)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		// Stores the string as given; per the Editor contract, a null value removes the key, so
		// getMessageNotification then returns null.
		settings.putString(kMessageNotification, pin);
		return settings.commit();
	}
	public static String getMessageNotification(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		return settings.getString(kMessageNotification, null);
	}
	
	
	public static boolean setShowTellFriendFirst(Context context)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(context, true);
		// The flag is derived from the popup counter: true only while it is 1 or less.
		// getPopupCounter may commit a seed value through its own editor before this editor
		// commits. On a fresh install the counter is absent, is seeded to 1, and the flag becomes
		// true; after one incPopupCounter call the counter is 2 and the flag is false.
		boolean showTellFriendFirst = getPopupCounter(context) <= 1;
		settings.putBoolean(kShowTellFriendFirst, showTellFriendFirst);
		return settings.commit();
	}
	public static boolean isShowTellFriendFirst(Context context)
	{
		SharedPreferences prefs = (SharedPreferences)Preferences.getPreferenceObject(context, false);
		return prefs.getBoolean(kShowTellFriendFirst, false);
	}
	public static boolean existsShowTellFriendFirst(Context context)
	{
		SharedPreferences prefs = (SharedPreferences)Preferences.getPreferenceObject(context, false);
		// Tells an unset flag apart from a stored false, which isShowTellFriendFirst cannot do
		// since both read as false.
		return prefs.contains(kShowTellFriendFirst);
	}
	// Popup counters
	public static boolean setFirstSmsHiddenCtr(Context ctx, int i)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putInt(kFirstSmsHiddenCtr, i);
		return settings.commit();
	}
	public static int getFirstSmsHiddenCtr(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// Defaults to 0 when the counter has never been written.
		return settings.getInt(kFirstSmsHiddenCtr, 0);
	}

	public static boolean setFacebookUserAccess(Context c, String authToken, long expire)
	{
		// Token and expiry are staged on one editor and committed together, so both keys change in
		// a single write.
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(c, true);
		settings.putString(kFacebookAuthToken, authToken);
		settings.putLong(kFacebookAccesExpire, expire);
		return settings.commit();
	}

	public static long getFacebookAccessExpires(Context c)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(c, false);
		// Returns 0 when no expiry was stored; the long is kept exactly as the caller passed it,
		// with no unit conversion here.
		return settings.getLong(kFacebookAccesExpire, 0);
	}

	public static String getFacebookAuthToken(Context c)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(c, false);
		return settings.getString(kFacebookAuthToken, null);
	}
	
	
	public static boolean setFinalPIN(Context ctx, String pin)
	{
		// The final PIN lives under its own key, separate from both the temporary PIN and the
		// server PIN.
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putString(kFinalPin, pin);
		return settings.commit();
	}
	public static String getFinalPIN(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		return settings.getString(kFinalPin, null);
	}
	public static boolean setTemporaryPIN(Context ctx, String pin)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putString(kTemporaryPin, pin);
		return settings.commit();
	}
	public static boolean clearTempPIN(Context ctx)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		// Removes the key rather than storing an empty string, so getTemporaryPIN returns null
		// afterwards, just as before any PIN was set.
		settings.remove(kTemporaryPin);
		return settings.commit();
	}
	public static String getTemporaryPIN(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		return settings.getString(kTemporaryPin, null);
	}
	
	
	public static boolean setFinalEmail(Context ctx, String email)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		// Final email and cached email are separate keys; getServerEmail reads this one.
		settings.putString(kFinalEmail, email);
		return settings.commit();
	}
	public static String getFinalEmail(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		return settings.getString(kFinalEmail, null);
	}
	public static String getCachedEmail(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		return settings.getString(kCachedEmail, null);
	}
	public static boolean setEmailForSending(Context ctx, String email)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		// Writes the key that getCachedEmail reads and clearEmailFromCache removes; it does not
		// touch the final email.
		settings.putString(kCachedEmail, email);
		return settings.commit();
	}
	public static boolean clearEmailFromCache(Context ctx)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.remove(kCachedEmail);
		return settings.commit();
	}
	
	
	public static boolean setPromptPasswordWhenHiding(Context ctx, boolean promptPassword)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putBoolean(kPasswordWhenHiding, promptPassword);
		return settings.commit();
	}
	public static boolean promptPasswordWhenHiding(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// Defaults to false, so prompting stays off until the setter stores true.
		return settings.getBoolean(kPasswordWhenHiding, false);
	}
	
	
	public static boolean setWhatsNew(Context ctx, boolean whatsnew)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putBoolean(kWhatsNew, whatsnew);
		return settings.commit();
	}
	public static boolean getWhatsNew(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		return settings.getBoolean(kWhatsNew, false);
	}
	
	public static boolean haveShownWelcome(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// False until setShownWelcome has committed; that setter only stores true.
		return settings.getBoolean(kHaveShownWelcome, false);
	}
	
	public static boolean setShownWelcome(Context ctx)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putBoolean(kHaveShownWelcome, true);
		return settings.commit();
	}
	
	public static void setOpenCounter(Context context, int openCounter)
	{
		// The commit result is lost inside setKeyInt, so this has no return value to check.
		Preferences.setKeyInt(context, kOpenCounter, openCounter);
	}
	public static void decOpenCounter(Context context)
	{
		SharedPreferences prefs = (SharedPreferences)Preferences.getPreferenceObject(context, false);
		// A missing counter reads as -1 and, like 0, takes the reset branch. Trace: absent gives
		// 5, then each call steps 5, 4, 3, 2, 1, 0, and the call after 0 stores 5 again.
		int openCounter = prefs.getInt(kOpenCounter, -1);
		if (openCounter > 0)
		{
			openCounter--;
			Preferences.setKeyInt(context, kOpenCounter, openCounter);
		}
		else
		{
			Preferences.setOpenCounter(context, 5);
		}
	}
	public static void incPopupCounter(Context context)
	{
		SharedPreferences prefs = (SharedPreferences)Preferences.getPreferenceObject(context, false);
		// A missing counter reads as -1 and, like 0, is set to 5. Any positive value goes up by
		// one: after getPopupCounter has seeded 1, the next call stores 2; if the counter was
		// never read, the first call stores 5 instead.
		int popupCounter = prefs.getInt(kPopupCounter, -1);
		if (popupCounter > 0)
		{
			popupCounter++;
			Preferences.setKeyInt(context, kPopupCounter, popupCounter);
		}
		else
		{
			Preferences.setKeyInt(context, kPopupCounter, 5);
		}
	}
	public static int getPopupCounter(Context context)
	{
		SharedPreferences prefs = (SharedPreferences)Preferences.getPreferenceObject(context, false);
		// Reading has a side effect: an absent counter is written as 1 and returned, so the key
		// exists after the first read.
		int popupCounter = prefs.getInt(kPopupCounter, -1);
		if (popupCounter == -1)
		{
			popupCounter = 1;
			Preferences.setKeyInt(context, kPopupCounter, popupCounter);
		}
		return popupCounter;
	}
	public static int getOpenCounter(Context context)
	{
		SharedPreferences prefs = (SharedPreferences)Preferences.getPreferenceObject(context, false);
		// Unlike getPopupCounter, this reports -1 for an unset counter and writes nothing.
		return prefs.getInt(kOpenCounter, -1);
	}


	// pin
	public static String getServerPIN(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// Null until setServerPIN has stored a value.
		return settings.getString(kServerPIN, null);
	}
	public static String getServerEmail(Context ctx)
	{
		// There is no separate server-email key; this returns the same value as getFinalEmail.
		return Preferences.getFinalEmail(ctx);
	}
	public static boolean setServerPIN(Context ctx, String pin)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putString(kServerPIN, pin);
		return settings.commit();
	}
	
	
	public static int getGallerySortOrder(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// Defaults to 0; the meaning of each value is set by the callers, not here.
		return settings.getInt(kGallerySortOrder, 0);
	}
	public static boolean setGallerySortOrder(Context ctx, int val)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putInt(kGallerySortOrder, val);
		return settings.commit();
	}

	public static int getFolderSortOrder(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		return settings.getInt(kFolderSortOrder, 0);
	}
	public static boolean setFolderSortOrder(Context ctx, int val)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putInt(kFolderSortOrder, val);
		return settings.commit();
	}

	public static boolean isVibrateSet(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// Unlike the other flags, this defaults to true, so vibration reads as on until false is
		// stored.
		return settings.getBoolean(kIsVibrateSet, true);
	}
	public static boolean setVibrate(Context ctx, boolean val)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putBoolean(kIsVibrateSet, val);
		return settings.commit();
	}
	
	
	// hasShownRegistration hasShownRegistration
	public static boolean hasShownRegistration(Context ctx)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		// False until setShownRegistration stores true; that setter can also store false to reset
		// it.
		return settings.getBoolean(kRegistrationShown, false);
	}
	public static boolean setShownRegistration(Context ctx, boolean val)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		settings.putBoolean(kRegistrationShown, val);
		return settings.commit();
	}
	
	
	// experiment data getters/setters
	public static boolean userInExperiment(Context ctx, int experiment)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		String key = String.format("%s%d", kExperimentPrefix, experiment);
		// True once setUserIsActiveInExperiment has committed for this experiment, whatever it
		// stored for the active flag.
		return settings.getBoolean(key, false);
	}
	public static boolean userIsActiveInExperiment(Context ctx, int experiment)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentActiveSuffix);
		return settings.getBoolean(key, false);
	}
	public static boolean setUserIsActiveInExperiment(Context ctx, int experiment, boolean value)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		String expkey = String.format("%s%d", kExperimentPrefix, experiment);
		// Membership is always recorded as true here, even when value is false, so
		// userInExperiment stays true after deactivation.
		settings.putBoolean(expkey, true);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentActiveSuffix);
		settings.putBoolean(key, value);
		// The status write commits through its own editor before the membership and active flags
		// below are committed, so the status can change even if the later commit fails.
		Preferences.setExperimentStatus(ctx, experiment, value ? "active" : "inactive");
		return settings.commit();
	}
	public static boolean setSubExperimentGroup(Context ctx, int experiment, int value)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentGroupSuffix);
		settings.putInt(key, value);
		return settings.commit();
	}
	public static int getSubExperimentGroup(Context ctx, int experiment)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentGroupSuffix);
		// Defaults to 0 for an experiment with no stored subgroup.
		return settings.getInt(key, 0);
	}
	
	// experiment data getters/setters
	public static int getExperimentLaunchCount(Context ctx, int experiment, boolean increment)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentCountSuffix);
		// Missing keys start from 0. The count is written back on every call, even without
		// increment, so the key exists after the first call. Trace: stored 2 with increment true
		// stores and returns 3; with false it stores and returns 2.
		int count = settings.getInt(key, 0);
		if(increment)
		{
			count++;
		}
		SharedPreferences.Editor editor = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		editor.putInt(key, count);
		editor.commit();
		return count;
	}
	public static String getExperimentStatus(Context ctx, int experiment)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentStatusSuffix);
		// Defaults to pre_active before any status is set; setUserIsActiveInExperiment writes
		// active or inactive, and setExperimentStatus accepts any string.
		return settings.getString(key, "pre_active");
	}
	public static boolean setExperimentStatus(Context ctx, int experiment, String status)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentStatusSuffix);
		settings.putString(key, status);
		return settings.commit();
	}
	public static String getExperimentResult(Context ctx, int experiment)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(ctx, false);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentResultSuffix);
		return settings.getString(key, kExperimentResultWaiting);
	}
	public static boolean setExperimentResult(Context ctx, int experiment, String result)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(ctx, true);
		String key = String.format("%s%d%s", kExperimentPrefix, experiment, kExperimentResultSuffix);
		// Any string is stored; the four result constants above are the values that
		// getExperimentResult's default and its callers share.
		settings.putString(key, result);
		return settings.commit();
	}


	// dynamic config settings
	public static final String kDynamicConfigServerUrl = "dynamic-config-server-url";
	public static final String kDynamicConfigServerUpdateUrl = "dynamic-config-server-update-url";
	public static final String kDynamicConfig = "dynamic-config";

	// update server url first, then config server url
	private static String[] getDynamicServerUrls(Context c)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(c, false);
		// Element 0 is the update server URL and element 1 the config server URL; either is null
		// when never set.
		String returnArray[] = { settings.getString(kDynamicConfigServerUpdateUrl, null), 
								 settings.getString(kDynamicConfigServerUrl, null) };
		return returnArray;
	}

	// url of the update server
	public static String getDynamicUpdateServerUrl(Context c)
	{
		// Index 0 of getDynamicServerUrls is the update server.
		return Preferences.getDynamicServerUrls(c)[0];
	}
	// url of the config server
	public static String getDynamicConfigServerUrl(Context c)
	{
		// Index 1 of getDynamicServerUrls is the config server.
		return Preferences.getDynamicServerUrls(c)[1];
	}
	// write dynamic server urls to preferences
	public static boolean setDynamicConfigServerUrl(Context c, String updateServerUrl, String configServerUrl)
	{
		// Both URLs are committed in one write; per the Editor contract, a null argument removes
		// that key instead of storing a value.
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(c, true);
		settings.putString(kDynamicConfigServerUpdateUrl, updateServerUrl);
		settings.putString(kDynamicConfigServerUrl, configServerUrl);
		return settings.commit();
	}

	public static String getDynamicConfigJson(Context c)
	{
		SharedPreferences settings = (SharedPreferences)Preferences.getPreferenceObject(c, false);
		// The config is kept as a raw string; nothing here parses or checks that it is JSON.
		return settings.getString(kDynamicConfig, null);
	}

	public static boolean setDynamicConfigJson(Context c, String configJson)
	{
		SharedPreferences.Editor settings = (SharedPreferences.Editor)Preferences.getPreferenceObject(c, true);
		// Replaces any earlier config with the string as given; null removes the key.
		settings.putString(kDynamicConfig, configJson);
		return settings.commit();
	}
}
