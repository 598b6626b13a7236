/*
 * Tests CyderoFirebaseMessagingService as Firebase would call it. receive turns alternating keys
 * and values into a data bundle, clears the shown notifications and hands a RemoteMessage to
 * onMessageReceived, returning only what that message posted. Each test starts from a fresh
 * GameHost and service, so Unity is not ready until the test says so. Together the tests cover
 * token delivery, the keys that give a notification's title and text, when a message is posted
 * rather than only sent to Unity, and large icons fetched from a local HTTP server.
 */
package com.cydero.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.cydero.GameHost;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private CyderoFirebaseMessagingService service;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = GameHost.start();
        service = Robolectric.buildService(CyderoFirebaseMessagingService.class).create().get();
    }

    /** What the message posts, on its own. */
    private List<Notification> receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments must come in key, value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(manager).getAllNotifications();
    }

    private static String titleAndText(List<Notification> posted) {
        Bundle extras = posted.get(0).extras;
        return extras.getString(Notification.EXTRA_TITLE) + ": " + extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void tokenReachesUnityOnceReadyAndStraightAwayAfter() {
        service.onNewToken("token-1");
        assertEquals("token-1", CyderoFirebaseMessagingService.getPushToken());
        // The token is kept at once but held back from Unity until setUnityReady.
        assertTrue(GameHost.unityMessages().isEmpty());

        CyderoFirebaseMessagingService.setUnityReady();
        assertEquals(Collections.singletonList("HandleNativePushTokenReceived: token-1"), GameHost.unityMessages());

        service.onNewToken("token-2");
        assertEquals("token-2", CyderoFirebaseMessagingService.getPushToken());
        // From then on each new token goes straight through, after the held one.
        assertEquals(Arrays.asList("HandleNativePushTokenReceived: token-1", "HandleNativePushTokenReceived: token-2"), GameHost.unityMessages());
    }

    @Test
    public void dataMessageInBackgroundReachesUnityAndIsPosted() throws Exception {
        GameHost.setInForeground(false);
        CyderoNotificationReceiver.setUnityReady();
        // The game is in the background and Unity is ready, so the message is both sent to Unity
        // and posted.
        List<Notification> posted = receive("Message", "{\"Title\":\"Sale\",\"AndroidText\":\"Half price\",\"Text\":\"x\"}", "level", "3");

        assertEquals("HandleNativeNotificationReceived", UnityPlayer.sentMessages.get(0)[1]);
        JSONObject payload = new JSONObject(UnityPlayer.sentMessages.get(0)[2]);
        assertEquals("remote", payload.getString("notification_type"));
        assertTrue(payload.getBoolean("SPLaunchedFromNotification"));
        assertEquals("3", payload.getString("level"));
        // AndroidText wins over Text for the posted text.
        assertEquals("Sale: Half price", titleAndText(posted));
        assertEquals(CyderoNotificationReceiver.REMOTE_NOTIFICATION_CHANNEL, posted.get(0).getChannelId());
    }

    @Test
    public void titleAndTextRules() {
        GameHost.setInForeground(false);
        // A Title given as the string null is replaced by the app's label.
        assertEquals("Cydero: Come back", titleAndText(receive("Message", "{\"Title\":\"null\",\"Text\":\"Come back\"}")));
        // Plain title and body keys work without a Message JSON.
        assertEquals("Top: Level up", titleAndText(receive("title", "Top", "body", "Level up")));
        // A message without text, or with a Message that is not JSON, posts nothing.
        assertTrue(receive("Message", "{\"Title\":\"No text\"}").isEmpty());
        assertTrue(receive("Message", "not json").isEmpty());

        // a label given as plain text has no resource id
        activity.getApplicationInfo().labelRes = 0;
        // The label is still found when it is given as plain text rather than as a resource.
        assertEquals("Cydero: Come back", titleAndText(receive("Message", "{\"Text\":\"Come back\"}")));
    }

    @Test
    public void inForegroundOnlyHelpshiftIsPostedAndMessagesWithoutDataGoNowhere() {
        GameHost.setInForeground(true);
        CyderoFirebaseMessagingService.setUnityReady();
        // In front, an ordinary data message is sent to Unity but not posted. The
        // notification-only message carries no data and reaches neither, as the count of 1 shows.
        assertTrue(receive("Message", "{\"Title\":\"Sale\",\"Text\":\"Half price\"}").isEmpty());
        assertTrue(receive("gcm.n.body", "notification only").isEmpty());
        assertEquals(1, UnityPlayer.sentMessages.size());

        // A message with this origin is posted even in front, titled from app_name with a fixed
        // text, and is also sent to Unity.
        assertEquals("Game: New message from Support", titleAndText(receive("origin", "helpshift", "app_name", "Game")));
        assertEquals(2, UnityPlayer.sentMessages.size());
    }

    @Test
    public void largeIconIsDownloadedAndAFailedDownloadStillPosts() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            GameHost.setInForeground(false);
            // The icon is downloaded and decoded to its 16-pixel width; BigPicture also puts the
            // image in the expanded view.
            Notification big = receive("title", "Pic", "body", "Big", "LargeIconUrl", base + "/icon.png", "BigPicture", "true").get(0);
            assertEquals(16, big.getLargeIcon().getBitmap().getWidth());
            assertNotNull(big.extras.get(Notification.EXTRA_PICTURE));

            // The server has no handler for this path, so the download fails and the notification
            // is still posted, without a large icon.
            assertNull(receive("title", "Pic", "body", "Missing", "LargeIconUrl", base + "/missing.png").get(0).getLargeIcon());

            // a local notification carries it as an extra
            CyderoNotificationReceiver.scheduleNotificationWithExtras("Pic", "Local", 1, true, new String[] {"LargeIconUrl"}, new String[] {base + "/icon.png"});
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // The cancelAll above leaves only this alarm's notification in the list.
            GameHost.fireNextAlarm();
            assertEquals(16, GameHost.shown().get(0).getLargeIcon().getBitmap().getWidth());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
