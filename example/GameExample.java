/*
 * Runs one scenario of the game's native side under Robolectric and prints the device's
 * notifications after each step. GameHost starts the game's activity and marks it as in the
 * background. A Firebase service instance then receives a token and a data message before Unity is
 * ready, and setUnityReady lets the held events through. The run then reads device and app
 * details, schedules a local notification and fires its alarm at once, and finally clears
 * everything. Each step relies on the activity and process state that the earlier calls set up.
 */
import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;

import com.cydero.GameHost;
import com.cydero.androidnativeinfo.AndroidNativeInfo;
import com.cydero.notifications.CyderoFirebaseMessagingService;
import com.cydero.notifications.CyderoNotificationReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part, with Robolectric standing in for Android:
 * mvn -q -Pexample test -Dtitle="..." -Dtext="..."
 * Unity's stand-in prints what reaches Unity; after each step this prints what the device shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // Both fall back to built-in values when no -Dtitle or -Dtext is given.
        String title = System.getProperty("title", "Daily reward");
        String text = System.getProperty("text", "Your chest is ready");
        Activity game = GameHost.start();
        // The receiver posts local notifications only in the background; the tests show that one
        // fired while the game is in front is not shown.
        GameHost.setInForeground(false);

        step("Firebase: a new token and a data message, the game in the background");
        CyderoFirebaseMessagingService service = Robolectric.buildService(CyderoFirebaseMessagingService.class).create().get();
        service.onNewToken("example-token");
        Bundle data = new Bundle();
        // The service reads the notification from the Message key, as a JSON string with Title and
        // Text.
        data.putString("Message", new JSONObject().put("Title", title).put("Text", text).toString());
        service.onMessageReceived(new RemoteMessage(data));
        showDevice();

        step("Unity: CyderoNotificationReceiver.setUnityReady()");
        CyderoNotificationReceiver.setUnityReady();
        showDevice();

        step("Unity: device and app details");
        System.out.println("  brand " + AndroidNativeInfo.getDeviceBrand() + ", model " + AndroidNativeInfo.getDeviceModel()
                + ", locale " + AndroidNativeInfo.getLocale() + ", Android id " + AndroidNativeInfo.getAndroidId(game));
        System.out.println("  package " + AndroidNativeInfo.getPackageName(game) + ", version " + AndroidNativeInfo.getAppVersionName(game)
                + " (" + AndroidNativeInfo.getAppVersionCode(game) + "), push token " + CyderoFirebaseMessagingService.getPushToken());

        step("Unity: a local notification in 10 seconds with the extra level=7; its alarm fires");
        CyderoNotificationReceiver.scheduleNotificationWithExtras(title, text, 10, true, new String[] {"level"}, new String[] {"7"});
        // Sends the alarm's pending intent now, so the 10-second delay is never waited out.
        GameHost.fireNextAlarm();
        showDevice();

        step("Unity: clearNotifications()");
        CyderoNotificationReceiver.clearNotifications();
        showDevice();
    }

    private static void step(String what) {
        System.out.println();
        System.out.println("== " + what);
    }

    private static void showDevice() {
        System.out.println("  the device shows " + GameHost.shown().size() + " notification(s)");
        for (Notification notification : GameHost.shown()) {
            System.out.println("  - " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " [channel " + notification.getChannelId() + "]");
        }
    }
}
