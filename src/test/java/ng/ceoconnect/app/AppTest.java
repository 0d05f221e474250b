package ng.ceoconnect.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Launches MainActivity as Android would and talks to it the way the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Per instance, and JUnit makes a new instance for each test, so ids start again at cb1 in
     * every test.
     */
    private int callbacks = 0;

    @Before
    public void installWebView() {
        // The host has no WebView provider; this stands in for the device's.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call through the bridge's JavaScript interface and returns the answer it sends back. */
    JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // A fresh id for each call, so an answer still held from an earlier call is never taken
        // for this one.
        String callbackId = "cb" + (++callbacks);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "KasuwaPush")
            .put("methodName", method)
            .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The answer comes back as window.Capacitor.fromNative(<json>). Cutting this prefix and
        // the closing parenthesis leaves the JSON object.
        String prefix = "window.Capacitor.fromNative(";
        waitFor(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script can be read, so matching this call's id shows the
            // answer is ours.
            return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"");
        });
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    /** Runs the main looper until the condition holds, for work that other threads hand to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of at least 10 ms each, so about ten seconds before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so work run by the last idle still counts.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
