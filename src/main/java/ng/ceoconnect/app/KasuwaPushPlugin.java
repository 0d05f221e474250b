/*
 * Validates a OneSignal app id from JavaScript, saves it in private preferences, and starts the
 * SDK through one synchronized path. That path is shared by the JS init call and by the activity's
 * boot from the saved id. The started flag and the single click listener are static, so they live
 * for the whole process, and later starts only repoint the listener at a new bridge. login,
 * logout, requestPermission and getState check the flag first and resolve with empty or false
 * results while the SDK is not running. A notification click takes a "path" value from the
 * notification data, filters it, and loads it through the app's "/m?to=" route in the WebView.
 */
package ng.ceoconnect.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import org.json.JSONObject;

/**
 * Capacitor bridge to OneSignal push: stores the app id, starts the SDK once,
 * and opens safe in-app paths from notification clicks.
 */
@CapacitorPlugin(name = "KasuwaPush")
public class KasuwaPushPlugin extends Plugin {

    /**
     * init writes this file and key, and bootFromStoredId reads them on the next launch.
     */
    private static final String PREFS = "kasuwa_push";
    private static final String KEY_APP_ID = "onesignal_app_id";
    /**
     * Set only after SDK init and listener registration both return, so if either throws, a later
     * start tries again.
     */
    private static boolean started = false;
    private static PathClickListener clickListener;

    static void bootFromStoredId(Context context, Bridge bridge) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // init writes the id only after it passes its format check, so it is not checked again
        // here. The empty default means no id has been saved yet.
        String appId = prefs.getString(KEY_APP_ID, "");
        if (appId != null && !appId.isEmpty()) {
            start(context, appId, bridge);
        }
    }

    /**
     * Synchronized with the flag so concurrent boots from the activity and the JS init run the SDK
     * setup and listener registration at most once per process. Each later boot points the
     * listener at its own bridge, as a recreated activity has a new one.
     */
    private static synchronized void start(Context context, String appId, Bridge bridge) {
        if (started) {
            clickListener.bridge = bridge;
            return;
        }
        // The application context is passed rather than the activity, which can be recreated while
        // the SDK lives on.
        OneSignal.initWithContext(context.getApplicationContext(), appId);
        clickListener = new PathClickListener(bridge);
        OneSignal.getNotifications().addClickListener(clickListener);
        started = true;
    }

    @PluginMethod
    public void init(PluginCall call) {
        String appId = call.getString("appId", "");
        // Accepts only lowercase hex in 8-4-4-4-12 groups, so an id written with uppercase letters
        // is rejected.
        if (appId == null || !appId.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
            call.reject("Invalid OneSignal app id");
            return;
        }
        // Saved before starting, so the next launch can still boot from it even if this start
        // throws.
        getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_APP_ID, appId)
            .apply();
        try {
            start(getContext(), appId, getBridge());
            call.resolve();
        } catch (Exception e) {
            call.reject("OneSignal failed to start", e);
        }
    }

    @PluginMethod
    public void login(PluginCall call) {
        String externalId = call.getString("externalId", "");
        // Resolves without logging in when the SDK is off or the id is empty, so JS can call it at
        // any time. The id is not kept for later.
        if (!started || externalId == null || externalId.isEmpty()) {
            call.resolve();
            return;
        }
        OneSignal.login(externalId);
        call.resolve();
    }

    @PluginMethod
    public void logout(PluginCall call) {
        if (started) OneSignal.logout();
        call.resolve();
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (!started) {
            call.resolve(granted(false));
            return;
        }
        // Resolves asynchronously. granted is true only when the request succeeds and its data is
        // Boolean TRUE, so a failed or null result gives false.
        OneSignal.getNotifications().requestPermission(true, Continue.with(r -> {
            call.resolve(granted(r.isSuccess() && Boolean.TRUE.equals(r.getData())));
        }));
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject out = new JSObject();
        // Before start, the permission and subscriptionId keys are absent, not false or empty.
        if (!started) {
            out.put("started", false);
            out.put("optedIn", false);
            call.resolve(out);
            return;
        }
        String subId = OneSignal.getUser().getPushSubscription().getId();
        out.put("started", true);
        out.put("permission", OneSignal.getNotifications().getPermission());
        out.put("optedIn", OneSignal.getUser().getPushSubscription().getOptedIn());
        // The subscription id can be null before registration finishes, and it is sent as "".
        out.put("subscriptionId", subId == null ? "" : subId);
        call.resolve(out);
    }

    private static JSObject granted(boolean value) {
        JSObject o = new JSObject();
        o.put("granted", value);
        return o;
    }

    private static final class PathClickListener implements INotificationClickListener {
        /**
         * volatile because start writes it and onClick reads it, possibly on different threads.
         */
        private volatile Bridge bridge;

        PathClickListener(Bridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public void onClick(INotificationClickEvent event) {
            JSONObject data = event.getNotification().getAdditionalData();
            // Missing data or a missing path gives "", which isSafePath rejects.
            String path = data == null ? "" : data.optString("path", "");
            if (!isSafePath(path) || bridge == null) return;

            String base = bridge.getServerUrl();
            if (base == null || base.isEmpty()) base = bridge.getAppUrl();
            if (base == null) return;

            // Trailing slashes are stripped from the base, and the path is fully encoded. For
            // example, "/orders/5?x=1" becomes to=%2Forders%2F5%3Fx%3D1.
            final String target =
                base.replaceAll("/+$", "") + "/m?to=" + Uri.encode(path);

            // loadUrl is posted to the UI thread because the click callback is not assumed to
            // arrive there.
            bridge.getActivity().runOnUiThread(() -> {
                WebView webView = bridge.getWebView();
                if (webView != null) webView.loadUrl(target);
            });
        }

        private static boolean isSafePath(String path) {
            // Accepts 1 to 400 characters that start with a single '/'. Paths starting with "//",
            // paths with backslashes, and paths with control or whitespace characters anywhere are
            // refused ((?s) lets newlines match). So "/orders" passes and "/a b" fails.
            if (path == null || path.length() == 0 || path.length() > 400) return false;
            if (path.charAt(0) != '/') return false;
            if (path.startsWith("//")) return false;
            if (path.contains("\\")) return false;
            if (path.matches("(?s).*[\\x00-\\x1F\\s].*")) return false;
            return true;
        }
    }
}
