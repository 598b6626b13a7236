/*
 * Checks that AndroidNativeInfo reports what Robolectric's shadows are set to. Device values come
 * from Build, the default Locale, secure settings, telephony, Wi-Fi and the ActivityManager's
 * configuration; app values come from the installed PackageInfo. Each test starts GameHost for a
 * fresh activity, whose package is the one the test app is built as.
 */
package com.cydero.androidnativeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cydero.GameHost;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeInfoTest {

    @Test
    public void deviceDetailsAreWhatTheDeviceReports() throws Exception {
        Activity activity = GameHost.start();
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("Rocket 7");
        // SERIAL is a static final field of Build, so it is written by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN-42");
        // Locale's toString joins language and country with an underscore, giving pt_BR.
        Locale.setDefault(new Locale("pt", "BR"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName("Carrier One");
        shadowOf(phone).setDeviceId("356938035643809");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        ConfigurationInfo configurationInfo = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in its lower,
        // so 0x30002 reads as 3.2.
        configurationInfo.reqGlEsVersion = 0x30002;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(configurationInfo);

        assertEquals("Acme", AndroidNativeInfo.getDeviceBrand());
        assertEquals("Rocket 7", AndroidNativeInfo.getDeviceModel());
        assertEquals("pt_BR", AndroidNativeInfo.getLocale());
        assertEquals("SN-42", AndroidNativeInfo.getSerialNumber());
        assertEquals("a1b2c3", AndroidNativeInfo.getAndroidId(activity));
        assertEquals("Carrier One", AndroidNativeInfo.getDeviceCarrier(activity));
        assertEquals("02:11:22:33:44:55", AndroidNativeInfo.getMacAddress(activity));
        assertEquals("356938035643809", AndroidNativeInfo.getDeviceId(activity));
        assertEquals("3.2", AndroidNativeInfo.getOpenGLESVersion(activity));
    }

    @Test
    public void appDetailsAreTheGamesPackageAndVersion() throws Exception {
        Activity activity = GameHost.start();
        // The package is already installed for the activity; changing its PackageInfo and
        // installing it again makes the package manager report these versions.
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        packageInfo.versionName = "2.5.1";
        packageInfo.versionCode = 251;
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);

        assertEquals("com.cydero.sdk", AndroidNativeInfo.getPackageName(activity));
        assertEquals("2.5.1", AndroidNativeInfo.getAppVersionName(activity));
        // The version code comes back as a string.
        assertEquals("251", AndroidNativeInfo.getAppVersionCode(activity));
    }

    @Test
    public void unknownPackageGivesTheExceptionsMessage() throws Exception {
        Activity activity = GameHost.start();
        // With the package gone, looking it up fails, yet both methods still return a string, one
        // that names the value they could not read.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());

        String versionName = AndroidNativeInfo.getAppVersionName(activity);
        String versionCode = AndroidNativeInfo.getAppVersionCode(activity);

        // The returned string doubles as the assertion message, so a failure shows what came back.
        assertTrue(versionName, versionName.contains("versionName"));
        assertTrue(versionCode, versionCode.contains("versionCode"));
    }
}
