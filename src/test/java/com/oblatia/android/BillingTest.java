/*
 * Tests the purchase path from the page's JSInterface calls through the billing client to the
 * requests the local web service records. Before each test, open starts the service, empties its
 * recorded list and leaves both purchase types unowned, then builds the activity. The billing
 * client's state is static and outlives a test, so that reset has to come first. Answers arrive on
 * Volley's threads, so await polls while draining the main looper, and tests wait for the subject
 * page before reading the recorded posts.
 */
package com.oblatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import webservice.WebService;

/** The page subscribes through JSInterface; purchases reach the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private MainActivity activity;
    private WebView webView;
    private JSInterface page;
    /**
     * Taken once, at field initialisation; the size checks rely on WebService appending to this
     * same list after open clears it.
     */
    private List<Map<String, String>> posted = WebService.getSubscriptions();

    @Before
    public void open() throws Exception {
        WebService.start();
        posted.clear();
        // Done before the activity is built: the stub's owned lists are static, so a purchase made
        // in an earlier test would otherwise still be owned.
        BillingClient.setOwnedPurchases(BillingClient.SkuType.INAPP);
        BillingClient.setOwnedPurchases(BillingClient.SkuType.SUBS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The object the page's script reaches as "android"; calling it here plays the page's
        // part.
        page = (JSInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each pass, fails once 10 s have gone by, and idles the main
        // looper so that replies Volley posted there run, then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitSubjectPage() throws InterruptedException {
        // Every test subscribes for subject "42", so a finished purchase ends on the website URL
        // plus "/subject/42".
        await(() -> (activity.getString(R.string.website) + "/subject/42").equals(webView.getUrl()));
    }

    private void assertPosted(Map<String, String> post, String path, String token, String plan) {
        assertEquals(path, post.get("path"));
        assertEquals(token, post.get("purchase_token"));
        assertEquals("42", post.get("subject_id"));
        assertEquals(plan, post.get("plan_id"));
    }

    @Test
    public void aBoughtPlanIsPostedAndItsPageLoadedWhileAnUnpaidFlowPostsNothing() throws Exception {
        // No token is set yet, so the stub ends this flow USER_CANCELED; only the second call is
        // paid, and a size of 1 shows the canceled flow posted nothing.
        page.subscribe("42", "gold");
        assertEquals("gold", BillingClient.getLastFlowParams().getSku());
        BillingClient.setNextPurchaseToken("token-1");
        page.subscribe("42", "gold");
        awaitSubjectPage();
        assertEquals(1, posted.size());
        assertPosted(posted.get(0), "/androidtransaction", "token-1", "gold");
    }

    @Test
    public void anUpgradeReplacesTheOldPlanWithoutProrationThenPostsTheNewOne() throws Exception {
        BillingClient.setNextPurchaseToken("token-2");
        // Arguments are the subject, the new plan and the plan being replaced, as the flow
        // parameters checked below show.
        page.upgrade("42", "platinum", "gold");
        BillingFlowParams flow = BillingClient.getLastFlowParams();
        assertEquals("platinum", flow.getSku());
        assertEquals("gold", flow.getOldSku());
        assertEquals(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION, flow.getReplaceSkusProrationMode());
        awaitSubjectPage();
        assertPosted(posted.get(0), "/androidtransaction", "token-2", "platinum");
    }

    @Test
    public void ownedPurchasesAreRestoredEachWithItsOwnSku() throws Exception {
        // The user already owns one item of each type; the platinum flow itself is unpaid, so both
        // posts come from restoring these.
        BillingClient.setOwnedPurchases(BillingClient.SkuType.INAPP, new Purchase("book-1", "token-3"));
        BillingClient.setOwnedPurchases(BillingClient.SkuType.SUBS, new Purchase("gold", "token-4"));
        page.subscribe("42", "platinum");
        // The two answers can come back in either order, so wait for both and then sort by token:
        // "token-3" sorts before "token-4".
        await(() -> posted.size() == 2);
        awaitSubjectPage();
        posted.sort((a, b) -> a.get("purchase_token").compareTo(b.get("purchase_token")));
        assertPosted(posted.get(0), "/androidsubscription", "token-3", "book-1");
        assertPosted(posted.get(1), "/androidsubscription", "token-4", "gold");
    }

    @Test
    public void anErrorAnswerShowsTheSupportToast() throws Exception {
        BillingClient.setNextPurchaseToken("token-5");
        // The empty subject id leads to an error answer; the toast must name the support address
        // and stay up for LENGTH_LONG.
        page.subscribe("", "gold");
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("support@helpdesk.example"));
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void aTokenIsConsumedOnlyOnce() {
        // The stub records every consumeAsync request and never clears that list, so a token no
        // other test uses is counted; a count of 1 shows the manager passed the second request on
        // to the client zero times.
        BillingManager manager = new BillingManager(activity, "42", webView);
        manager.consumeAsync("token-6");
        manager.consumeAsync("token-6");
        assertEquals(1, Collections.frequency(BillingClient.getConsumeRequests(), "token-6"));
    }
}
