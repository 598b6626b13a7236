/*
 * Static helpers that report device, locale, app and hardware details to a caller as strings.
 * Methods taking an Activity use it to reach the package manager, content resolver or system
 * services, while the rest read Build or Locale directly. The two version getters share
 * getPackageInfo for the package lookup.
 */
package com.cydero.androidnativeinfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class AndroidNativeInfo {
  
  // non-activity methods
  public static String getDeviceBrand() {
    return Build.BRAND;
  }
  
  public static String getDeviceModel() {
    return Build.MODEL;
  }
  
  public static String getLocale() {
    Locale locale = Locale.getDefault();

    // Locale.toString joins language and country with an underscore, for example "en_US".
    return locale.toString();
  }
  
  // activity methods
  public static String getAndroidId(Activity currentActivity) {
    return Settings.Secure.getString(currentActivity.getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }
  
  /**
   * Returns null when the package lookup throws NameNotFoundException, after printing the stack
   * trace, so callers must cope with null.
   */
  private static PackageInfo getPackageInfo(Activity currentActivity) {
    PackageInfo packageInfo = null;
    try {
      packageInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return packageInfo;
  }
  
  public static String getAppVersionName(Activity currentActivity) {
    String rv;
    try
    {
      // A null result from getPackageInfo throws a NullPointerException here, and the catch below
      // returns that exception's message in place of a version name.
      rv = getPackageInfo(currentActivity).versionName;
    }
    catch (Exception e) {
      e.printStackTrace();
      rv = e.getMessage();
    }
    return rv;
  }

  public static String getAppVersionCode(Activity currentActivity) {
    String rv;
    try
    {
      // The int version code becomes its decimal string, so 42 yields "42"; null package info
      // falls to the same catch path as the version name.
      rv = Integer.toString(getPackageInfo(currentActivity).versionCode);
    }
    catch (Exception e) {
      e.printStackTrace();
      rv = e.getMessage();
    }
    return rv;
  }
  
  public static String getDeviceCarrier(Activity currentActivity) {
    TelephonyManager phone = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    
    return phone.getNetworkOperatorName();
  }
  
  public static String getPackageName(Activity currentActivity) {
    return currentActivity.getPackageName();
  }

  public static String getMacAddress(Activity currentActivity) {
    WifiManager wifiMan = (WifiManager) currentActivity
            .getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiMan.getConnectionInfo();

    return wifiInfo.getMacAddress();
  }
  
  public static String getDeviceId(Activity currentActivity) {
    TelephonyManager phone = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);

    return phone.getDeviceId();
  }
  
  public static String getOpenGLESVersion(Activity currentActivity) {
    final ActivityManager activityManager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

    // getGlEsVersion formats the packed version as "major.minor", so 0x00030002 yields "3.2".
    return configurationInfo.getGlEsVersion(); 
  }

  /**
   * Tells lint this method targets API 9 and up, so reading Build.SERIAL raises no API-level
   * warning.
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static String getSerialNumber() {
    return Build.SERIAL;
  }
  
}
