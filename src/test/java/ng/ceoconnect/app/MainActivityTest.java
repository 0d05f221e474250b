/*
 * Checks MainActivity's startup of the Capacitor bridge and the download listener it puts on the
 * WebView. Each test launches the activity, takes the listener from the WebView shadow and calls
 * onDownloadStart directly. It then inspects the requests queued on the shadow DownloadManager and
 * the latest toast. A network URL becomes a request that carries the user agent and any cookie for
 * that URL, with a file name taken from the URL or the Content-Disposition header. Other schemes,
 * and requests DownloadManager refuses, only show a toast and queue nothing.
 */
package ng.ceoconnect.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void startsTheBridgeWithThePushPluginAndADownloadListener() {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loaded: " + url);
        System.out.println("KasuwaPush registered: " + (activity.getBridge().getPlugin("KasuwaPush") != null));

        assertEquals("https://localhost", url);
        assertNotNull(activity.getBridge().getPlugin("KasuwaPush"));
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void sendsNetworkDownloadsToDownloadManager() {
        MainActivity activity = launch();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The cookie belongs to example.com, so the first download should send it and the cdn.test
        // download should not.
        CookieManager.getInstance().setCookie("https://example.com/", "session=abc");

        // With an empty Content-Disposition, the title comes from the URL's path, giving
        // report.pdf.
        listener.onDownloadStart("https://example.com/files/report.pdf", "TestAgent", "", "application/pdf", 10);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // Here the filename in the Content-Disposition header wins over the URL, so the title is
        // photo.png.
        listener.onDownloadStart("http://cdn.test/get?id=7", "Agent2", "attachment; filename=\"photo.png\"", "image/png", 5);

        assertEquals(2, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest first = shadowOf(manager.getRequest(0));
        assertEquals("https://example.com/files/report.pdf", first.getUri().toString());
        assertEquals("application/pdf", first.getMimeType());
        assertEquals("report.pdf", first.getTitle());
        assertEquals("Downloading…", first.getDescription());
        assertTrue(first.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertTrue(first.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        // The system notification stays visible after the download completes.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, first.getNotificationVisibility());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The destination is the public Downloads directory joined with the title.
        assertEquals(new File(downloads, "report.pdf").getPath(), first.getDestination().getPath());
        // Metered networks are allowed, but roaming is not.
        assertTrue(first.getAllowedOverMetered());
        assertFalse(first.getAllowedOverRoaming());

        ShadowDownloadManager.ShadowRequest second = shadowOf(manager.getRequest(1));
        assertEquals("photo.png", second.getTitle());
        List<Pair<String, String>> headers = second.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "Agent2")));
        // Where no cookie exists for the host, the request has no Cookie header at all, not an
        // empty one.
        assertFalse(headers.stream().anyMatch(h -> h.first.equals("Cookie")));
        // Each accepted download shows the same toast.
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesOtherSchemesAndReportsFailures() {
        MainActivity activity = launch();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // Blob and data URLs never reach DownloadManager; each one only shows a refusal toast.
        listener.onDownloadStart("blob:https://localhost/1234", "Agent", "", "text/plain", 1);
        assertEquals("This download is not supported", ShadowToast.getTextOfLatestToast());
        listener.onDownloadStart("data:text/plain;base64,SGk=", "Agent", "", "text/plain", 1);
        // A count of two shows that each refused URL gets a toast of its own.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("This download is not supported", ShadowToast.getTextOfLatestToast());

        // URLUtil takes an upper-case scheme as a network URL; DownloadManager refuses it.
        listener.onDownloadStart("HTTPS://example.com/a.pdf", "Agent", "", "application/pdf", 1);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // None of the three calls queued a request, including the one that failed inside
        // DownloadManager.
        assertEquals(0, manager.getRequestCount());
    }
}
