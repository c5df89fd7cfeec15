/*
 * Exposes playback, navigation and purchase calls to the page's JavaScript. Player state is kept
 * in static fields: NotificationPausePlay reads them to draw the notification, and
 * NotificationReturnSlot reads them to decide which taps to forward. The WebView is also stored
 * statically so that the notification service can reach it without an activity.
 */
package com.oblatia.android;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.commons.lang3.StringUtils;

public class JSInterface {

    static String bookTitle;
    static String bookSection;
    static boolean playing;
    static boolean enablePrev = true;
    static boolean enableNext = true;
    private static WebView webView;
    private Context context;

    JSInterface(Context context, WebView mainWebView) {
        this.context = context;
        webView = mainWebView;
    }

    /* An instance of this class will be registered as a JavaScript interface */

    @JavascriptInterface
    public void play() {
        playing = true;
        NotificationPausePlay.buildNotification(context);
    }

    @JavascriptInterface
    public void pause() {
        playing = false;
        NotificationPausePlay.buildNotification(context);
    }

    @JavascriptInterface
    public void displaySection(String title, String section) {
        // abbreviate keeps at most 20 characters, so a 30-character title becomes its first 17
        // characters plus "..." and shorter titles stay whole; sections allow 24.
        bookTitle = StringUtils.abbreviate(title,20);
        bookSection = StringUtils.abbreviate(section,24);
        NotificationPausePlay.buildNotification(context);
    }

    @JavascriptInterface
    public void disableNext() {
        // Each disable call turns the other button back on, so at most one of prev and next is off
        // at a time.
        enablePrev = true;
        enableNext = false;
    }
    @JavascriptInterface
    public void disablePrev() {
        enablePrev = false;
        enableNext = true;
    }

    @JavascriptInterface
    public void enableButtons() {
        enablePrev = true;
        enableNext = true;
    }

    @JavascriptInterface
    public void subscribe(String subjectId, String planId) {
        // Every call builds a new BillingManager, which also connects and sends owned purchases to
        // the server on its own.
        new BillingManager((Activity) context, subjectId, webView).initiatePurchaseFlow(planId);
    }

    @JavascriptInterface
    public void upgrade(String subjectId, String planId, String oldPlanId) {
        new BillingManager((Activity) context, subjectId, webView)
                .initiateUpgradePurchaseFlow(planId, oldPlanId);
    }

    static WebView getMainWebView(){
        return webView;
    }
}
