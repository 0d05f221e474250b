/*
 * Hosts the Capacitor WebView. It registers the push plugin, sends WebView downloads to the system
 * DownloadManager with the page's cookies, and restarts push from a saved app id on each creation.
 */
package ng.ceoconnect.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge. The listener and the push
        // boot come after it because they need getBridge() and its WebView.
        registerPlugin(KasuwaPushPlugin.class);
        super.onCreate(savedInstanceState);
        installDownloadListener();
        // Start push from a previously stored OneSignal app id, if any.
        KasuwaPushPlugin.bootFromStoredId(this, getBridge());
    }

    private void installDownloadListener() {
        WebView webView = getBridge().getWebView();
        // With no WebView, no listener is set and downloads go unhandled.
        if (webView == null) {
            return;
        }
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                // Only http and https URLs are handed off. Schemes such as blob: or data: only
                // show a toast.
                if (!URLUtil.isNetworkUrl(url)) {
                    Toast.makeText(MainActivity.this, R.string.download_unsupported, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name is guessed from the URL, the Content-Disposition header and the MIME
                // type.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                request.setTitle(filename);
                request.setDescription(getString(R.string.download_in_progress));
                request.addRequestHeader("User-Agent", userAgent);

                // The WebView's cookies are copied so that downloads needing the page's login
                // session still succeed.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (!TextUtils.isEmpty(cookies)) {
                    request.addRequestHeader("Cookie", cookies);
                }

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saved to the public Downloads folder. Metered networks are allowed, but roaming
                // is not.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(false);

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) {
                    Toast.makeText(MainActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                manager.enqueue(request);
                Toast.makeText(MainActivity.this, R.string.download_started, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
                Toast.makeText(MainActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
