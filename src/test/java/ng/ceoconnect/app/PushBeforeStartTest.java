/*
 * Checks the plugin's answers in a process where OneSignal was never started. Before init, login
 * still reports success, requestPermission answers granted false, and getState reports not started
 * and not opted in. Each bad id sent to init is refused with the same message; afterwards the
 * "kasuwa_push" preferences are empty and OneSignal is still uninitialized.
 */
package ng.ceoconnect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

/** Runs in a fork of its own (see pom.xml), where nothing has started OneSignal. */
public class PushBeforeStartTest extends AppTest {

    @Test
    public void answersQuietlyAndRejectsBadIdsBeforeStart() throws Exception {
        MainActivity activity = launch();

        assertTrue(call(activity, "login", new JSONObject().put("externalId", "user-1")).getBoolean("success"));
        assertEquals(false, call(activity, "requestPermission", new JSONObject()).getJSONObject("data").get("granted"));
        JSONObject state = call(activity, "getState", new JSONObject()).getJSONObject("data");
        assertEquals(false, state.get("started"));
        assertEquals(false, state.get("optedIn"));

        // The first id differs from the accepted APP_ID only in letter case, so the id check is
        // case-sensitive.
        for (String bad : new String[] {"9A1B2C3D-4E5F-4A6B-8C7D-0E1F2A3B4C5D", "not-an-id", ""}) {
            JSONObject answer = call(activity, "init", new JSONObject().put("appId", bad));
            assertFalse(answer.getBoolean("success"));
            assertEquals("Invalid OneSignal app id", answer.getJSONObject("error").getString("message"));
        }
        assertTrue(activity.getSharedPreferences("kasuwa_push", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(OneSignal.isInitialized());
    }
}
