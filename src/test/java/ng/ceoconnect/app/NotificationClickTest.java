package ng.ceoconnect.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.onesignal.OneSignal;
import com.onesignal.notifications.activities.NotificationOpenedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs in a fork of its own (see pom.xml): OneSignal starts here from the stored id. */
public class NotificationClickTest extends AppTest {

    private int notifications = 0;

    /** Taps a notification through OneSignal's own open path. */
    private void tap(String path) throws Exception {
        JSONObject custom = new JSONObject()
            .put("i", UUID.randomUUID().toString())
            .put("a", new JSONObject().put("path", path));
        JSONObject payload = new JSONObject().put("alert", "New order").put("title", "Kasuwa").put("custom", custom.toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationOpenedActivity.class)
            .putExtra("onesignalData", payload.toString())
            .putExtra("androidNotificationId", ++notifications);
        Robolectric.buildActivity(NotificationOpenedActivity.class, intent).create();
    }

    @Test
    public void storedIdStartsPushAndTapsOpenSafePaths() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("kasuwa_push", Context.MODE_PRIVATE)
            .edit().putString("onesignal_app_id", KasuwaPushPluginTest.APP_ID).commit();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        assertEquals(true, call(activity, "getState", new JSONObject()).getJSONObject("data").get("started"));

        WebView webView = activity.getBridge().getWebView();
        tap("/orders/12?tab=items");
        waitFor(() -> "https://localhost/m?to=%2Forders%2F12%3Ftab%3Ditems".equals(shadowOf(webView).getLastLoadedUrl()));

        // A listener added after the app's tells when OneSignal has handed each tap to the app.
        AtomicInteger clicks = new AtomicInteger();
        OneSignal.getNotifications().addClickListener(event -> clicks.incrementAndGet());
        String[] unsafe = {"//other.host/x", "/a\\b", "/a b", "/a\u0001b", "/a\r\nb", "/" + "x".repeat(400), "no-slash"};
        for (int i = 0; i < unsafe.length; i++) {
            tap(unsafe[i]);
            int tapped = i + 1;
            waitFor(() -> clicks.get() == tapped);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(unsafe[i], "https://localhost/m?to=%2Forders%2F12%3Ftab%3Ditems", shadowOf(webView).getLastLoadedUrl());
        }

        // Recreated while the process lives, the app opens taps in the new activity's WebView.
        first.pause().stop().destroy();
        WebView recreated = launch().getBridge().getWebView();
        tap("/orders/7");
        waitFor(() -> "https://localhost/m?to=%2Forders%2F7".equals(shadowOf(recreated).getLastLoadedUrl()));
    }
}
