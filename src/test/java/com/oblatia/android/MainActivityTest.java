/*
 * Tests the activity as it opens, the offline view that a failed load raises, the reaction to
 * connectivity broadcasts, and the back key. The helpers read state through Robolectric shadows:
 * the application's registered receivers, view visibility, and the WebView's client, which is
 * called directly to fake a failed load. Timing checks use Start.idle to advance the main looper
 * clock, and the paired calls place each delayed change inside a window, such as 2800 to 3000 ms.
 */
package com.oblatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** Opening the app, the offline view, connectivity and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void open() {
        // The flag is static and outlives a test, and a failed load in an earlier test would leave
        // it true.
        MainActivity.isShowingOffline = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * True while any NetworkChangeReceiver is registered with the application, whichever component
     * registered it.
     */
    private boolean receiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NetworkChangeReceiver) {
                return true;
            }
        }
        return false;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Calls the client's four-argument error form directly, for the page now loaded, as a failed
     * host lookup would.
     */
    private void failToLoad() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", webView.getUrl());
    }

    @Test
    public void openingLoadsTheWebsiteAndShowsItThreeSecondsLater() {
        assertEquals(activity.getString(R.string.website), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof JSInterface);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof WebViewClientReceiver);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The notification channel that the player notification uses is made while the activity
        // starts.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("Oblatia"));
        assertTrue(receiverRegistered());
        // Still hidden at 2800 ms and shown by 3000 ms, so the WebView is revealed in that
        // interval after setup.
        Start.idle(2800);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        Start.idle(200);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The receiver has to be gone after pause and stop, so broadcasts no longer reach a
        // stopped activity.
        controller.pause().stop();
        assertFalse(receiverRegistered());
    }

    @Test
    public void aFailedLoadShowsTheOfflineViewUntilAPageStarts() {
        failToLoad();
        assertTrue(MainActivity.isShowingOffline);
        assertEquals(View.VISIBLE, visibility(R.id.linearLayout));
        // A new page start clears the flag again, even though the offline view's visibility is not
        // checked here.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        assertFalse(MainActivity.isShowingOffline);
    }

    @Test
    public void losingTheConnectionRunsTheBannerAndServesFromTheCache() {
        // Going offline makes the page load from the cache and runs two animations on the banner.
        Start.setConnected(activity, false);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        View banner = activity.findViewById(R.id.textView);
        List<Animation> shown = shadowOf(banner).getAnimations();
        // The first animation has ended already; the second is still attached and is over within
        // 3000 ms.
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).hasEnded());
        assertSame(shown.get(1), banner.getAnimation());
        Start.idle(3000);
        assertTrue(shown.get(1).hasEnded());
    }

    @Test
    public void comingBackOnlineReloadsOnlyWhileTheOfflineViewShows() {
        Start.setConnected(activity, false);
        // With no offline view showing, coming back online must not reload; it only restores the
        // default cache mode.
        Start.setConnected(activity, true);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        failToLoad();
        // Now the offline view is up, so coming online reloads once and shows textView3.
        Start.setConnected(activity, true);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertEquals(View.VISIBLE, visibility(R.id.textView3));
        // Both views stay up at 4999 ms and are gone at 5000 ms.
        Start.idle(4999);
        assertEquals(View.VISIBLE, visibility(R.id.linearLayout));
        Start.idle(1);
        assertEquals(View.INVISIBLE, visibility(R.id.textView3));
        assertEquals(View.INVISIBLE, visibility(R.id.linearLayout));
    }

    @Test
    public void backGoesBackInTheWebViewThenClosesTheAppAndRemovesThePlayer() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        JSInterface page = (JSInterface) shadowOf(webView).getJavascriptInterface("android");
        // Posts the player notification, id 2, which the first back removes.
        page.play();
        // Two history entries, so the first back has somewhere to go: from /b back to /a.
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/a");
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/b");
        failToLoad();

        activity.onBackPressed();
        assertEquals("http://localhost:8080/a", webView.getUrl());
        assertNull(shadowOf(notifications).getNotification(2));
        // The offline view raised by failToLoad hides exactly 1000 ms after the back, not before.
        Start.idle(999);
        assertEquals(View.VISIBLE, visibility(R.id.linearLayout));
        Start.idle(1);
        assertEquals(View.INVISIBLE, visibility(R.id.linearLayout));
        assertFalse(activity.isFinishing());

        // Back at /a with no earlier entry, back now finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The player is posted again after finishing, so removing it on destroy is checked on its
        // own.
        page.play();
        controller.pause().stop().destroy();
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
