/*
 * Tests the KasuwaPush plugin through the bridge after OneSignal has been started by an init call
 * with a valid id. Each test launches a fresh MainActivity and calls init through started(). It
 * then sends login, logout, requestPermission and getState calls the way the web page does, and
 * checks the answers against the SDK's own state. The "kasuwa_push" preferences and OneSignal's
 * process-wide state are what the tests read back.
 */
package ng.ceoconnect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

public class KasuwaPushPluginTest extends AppTest {

    /**
     * Lower-case form of the id; PushBeforeStartTest shows that the same id in upper case is
     * refused, and NotificationClickTest stores this value as the saved id.
     */
    static final String APP_ID = "9a1b2c3d-4e5f-4a6b-8c7d-0e1f2a3b4c5d";

    private MainActivity started() throws Exception {
        MainActivity activity = launch();
        // Asserting init's success here means a later failure points at the call under test, not
        // at setup.
        assertTrue(call(activity, "init", new JSONObject().put("appId", APP_ID)).getBoolean("success"));
        return activity;
    }

    @Test
    public void initStoresTheIdAndStartsOneSignal() throws Exception {
        MainActivity activity = started();
        assertEquals(APP_ID, activity.getSharedPreferences("kasuwa_push", Context.MODE_PRIVATE)
            .getString("onesignal_app_id", null));
        assertTrue(OneSignal.isInitialized());
    }

    @Test
    public void loginAndLogoutSetTheExternalId() throws Exception {
        MainActivity activity = started();
        call(activity, "login", new JSONObject().put("externalId", "user-42"));
        assertEquals("user-42", OneSignal.getUser().getExternalId());
        // An empty externalId still answers success, but the earlier login stays in place, as the
        // next assert shows.
        assertTrue(call(activity, "login", new JSONObject().put("externalId", "")).getBoolean("success"));
        assertEquals("user-42", OneSignal.getUser().getExternalId());
        call(activity, "logout", new JSONObject());
        // After logout the external id reads back as the empty string, not null.
        assertEquals("", OneSignal.getUser().getExternalId());
    }

    @Test
    public void requestPermissionAnswersWithTheSdksResult() throws Exception {
        MainActivity activity = started();
        // The permission is granted on the application shadow before the call, so the granted
        // value in the answer must be true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, call(activity, "requestPermission", new JSONObject()).getJSONObject("data").get("granted"));
    }

    @Test
    public void getStateReportsTheSubscription() throws Exception {
        JSONObject state = call(started(), "getState", new JSONObject()).getJSONObject("data");
        assertEquals(true, state.get("started"));
        assertEquals(OneSignal.getNotifications().getPermission(), state.get("permission"));
        assertEquals(OneSignal.getUser().getPushSubscription().getOptedIn(), state.get("optedIn"));
        // In this environment the answer carries an empty string for subscriptionId rather than
        // leaving it out.
        assertEquals("", state.get("subscriptionId"));
    }
}
