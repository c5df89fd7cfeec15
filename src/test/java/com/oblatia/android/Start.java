/*
 * Drives MainActivity by hand under Robolectric: run reads events from standard input, acts each
 * one out, drains the main looper, then prints the resulting state. The shadow WebView loads
 * nothing, so pageLoads notices loadUrl, reload and goBack calls by their counters and plays the
 * host's part, pushing history and telling the client that a page started. pageStarted also
 * reports a failed load while the simulated connection is off. The static helpers for reading and
 * tapping the player notification, setting connectivity and advancing the clock are shared with
 * the tests. main runs this one test through JUnit and exits with 0 on success, 1 on failure.
 */
package com.oblatia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webservice.WebService;

/**
 * Starts the app on this machine: MainActivity runs in Robolectric, its host here, beside the web
 * service replacement. Each line of standard input is an event (see README); Start plays the
 * host's part in it and then prints what the app did. The end of input closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * A word is either a double-quoted run, returned without its quotes and possibly empty, or a
     * run of non-blanks. For example, android displaySection "My Book" "Part 1" splits into
     * android, displaySection, My Book and Part 1.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * View id names that report lists, in this order, when shown or still sliding.
     */
    private static final String[] VIEWS = {"webView", "textView", "textView3", "linearLayout"};

    private MainActivity activity;
    private WebView webView;
    /**
     * The simulated network state, set by the online and offline events; pageStarted reads it.
     */
    private boolean connected = true;
    /**
     * This and the three counters below record what has already been handled or printed, so each
     * load, reload, back and log line is acted on once.
     */
    private String lastLoadedUrl;
    private int reloads;
    private int backs;
    private int logs;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebService.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The activity's setup already called loadUrl, so that load is played out and reported
        // before the first event.
        pageLoads();
        report();
        // Stops at the end of input or as soon as an event has finished the activity, for example
        // a back with no history left.
        for (String line; !activity.isFinishing() && (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            for (Matcher m = WORD.matcher(line); m.find(); ) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (words.isEmpty()) {
                continue;
            }
            // Echoes the event so that each report below follows the line that caused it.
            System.out.println("> " + line);
            try {
                handle(words.get(0), words.subList(1, words.size()));
            } catch (Exception e) {
                // Method.invoke wraps what the called method throws, so the cause is printed when
                // there is one; an error ends only that event, not the run.
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            // Runs work the event posted to the main looper first, so that pageLoads sees any
            // loads that work started.
            shadowOf(Looper.getMainLooper()).idle();
            pageLoads();
            report();
        }
        controller.pause().stop().destroy();
    }

    private void handle(String event, List<String> args) throws Exception {
        switch (event) {
            case "android": // the page calls a method of the object registered as "android"
                Object android = shadowOf(webView).getJavascriptInterface("android");
                for (Method method : android.getClass().getMethods()) {
                    // Matches on name, on parameter count (the arguments after the method name)
                    // and on the annotation, and passes every argument as a String. For example,
                    // android subscribe 42 gold calls subscribe("42", "gold").
                    if (method.getName().equals(args.get(0)) && method.getParameterCount() == args.size() - 1
                            && method.isAnnotationPresent(JavascriptInterface.class)) {
                        method.invoke(android, args.subList(1, args.size()).toArray());
                        return;
                    }
                }
                throw new IllegalArgumentException("the page has no android." + args.get(0) + " with "
                        + (args.size() - 1) + " argument(s)");
            case "tap": // prev, rw, playpause, ff or next on the player notification
                // The button's name, such as playpause, is looked up as an id resource in the
                // app's package.
                tap(activity, activity.getResources().getIdentifier(args.get(0), "id", activity.getPackageName()));
                return;
            case "offline":
            case "online":
                // Stored before the broadcast, so that pages started because of it, such as a
                // reload on coming online, fail or load to match the new state.
                connected = event.equals("online");
                setConnected(activity, connected);
                return;
            case "fail": // the page fails to load, as when its server does not answer
                shadowOf(webView).getWebViewClient().onReceivedError(webView,
                        WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", webView.getUrl());
                return;
            case "link": // the user follows a link in the page
                // A followed link becomes the current history entry and then starts, failing at
                // once while offline.
                shadowOf(webView).pushEntryToHistory(args.get(0));
                pageStarted(args.get(0));
                return;
            case "back":
                activity.onBackPressed();
                return;
            case "wait":
                // Advances the main looper clock by this many milliseconds and runs whatever falls
                // due.
                idle(Long.parseLong(args.get(0)));
                return;
            default:
                throw new IllegalArgumentException("unknown event " + event);
        }
    }

    /** The host's part in the WebView's own loads: history, and the client told that a page starts. */
    private void pageLoads() {
        ShadowWebView shadow = shadowOf(webView);
        // A last loaded URL that differs from the one already handled counts as a new loadUrl;
        // loading the same URL again is not noticed.
        if (shadow.getLastLoadedUrl() != null && !shadow.getLastLoadedUrl().equals(lastLoadedUrl)) {
            lastLoadedUrl = shadow.getLastLoadedUrl();
            shadow.pushEntryToHistory(lastLoadedUrl);
            pageStarted(lastLoadedUrl);
        }
        // Any rise in the reload or goBack counts since the last call starts the current URL once,
        // however many calls came in between.
        if (shadow.getReloadInvocations() > reloads || shadow.getGoBackInvocations() > backs) {
            reloads = shadow.getReloadInvocations();
            backs = shadow.getGoBackInvocations();
            pageStarted(webView.getUrl());
        }
    }

    /** Without a connection the page then fails to load. */
    private void pageStarted(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        // The error follows onPageStarted, so a page started offline ends with the offline flag
        // set.
        if (!connected) {
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
        }
    }

    private void report() {
        ShadowWebView shadow = shadowOf(webView);
        List<ShadowLog.LogItem> logItems = ShadowLog.getLogs();
        // Continues from where the last report stopped, so each log line prints once; two
        // framework tags are left out.
        for (; logs < logItems.size(); logs++) {
            ShadowLog.LogItem item = logItems.get(logs);
            if (!item.tag.equals("LifecycleMonitor") && !item.tag.equals("OverlayConfig")) {
                System.out.println("  log: " + item.tag + ": " + item.msg);
            }
        }
        // Names the two modes the app switches between and prints any other mode as its number.
        int cacheMode = webView.getSettings().getCacheMode();
        System.out.println("  url: " + webView.getUrl() + "   reloads: " + shadow.getReloadInvocations()
                + "   cache: " + (cacheMode == WebSettings.LOAD_DEFAULT ? "default"
                        : cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK ? "cache else network" : cacheMode)
                + "   script: " + shadow.getLastEvaluatedJavascript());
        View player = notificationView(activity);
        if (player == null) {
            System.out.println("  notification: none");
        } else {
            // The icon shows what a tap would do, so [pause] means the player is playing.
            int icon = playPauseIcon(player);
            System.out.println("  notification: \"" + ((TextView) player.findViewById(R.id.bookTitle)).getText()
                    + "\" / \"" + ((TextView) player.findViewById(R.id.bookSection)).getText() + "\" ["
                    + (icon == android.R.drawable.ic_media_pause ? "pause" : "play") + "]");
        }
        StringBuilder shown = new StringBuilder("  shown:");
        for (String name : VIEWS) {
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            Animation animation = view.getAnimation();
            // A hidden view whose animation has not ended is reported as sliding; a hidden view
            // with none running is left out.
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(' ').append(name);
            } else if (animation != null && !animation.hasEnded()) {
                shown.append(' ').append(name).append(" (sliding)");
            }
        }
        System.out.println(shown + (activity.isFinishing() ? "   (the app has closed)" : ""));
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    static View notificationView(Context context) {
        return notificationView(context, null);
    }

    /**
     * The player notification's view as the user sees it, or null when it is not posted; taps go
     * to the handler.
     */
    static View notificationView(Context context, RemoteViews.InteractionHandler handler) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2 is the player notification's id, the same one the tests read.
        Notification notification = shadowOf(manager).getNotification(2);
        // Applied as the system shade would, with no activity's inflater.
        Context shade = context.getApplicationContext();
        // Inflating the contentView gives the views the user would see; the handler, when it is
        // not null, receives clicks on them.
        return notification == null ? null : notification.contentView.apply(shade, new FrameLayout(shade), handler);
    }

    static int playPauseIcon(View player) {
        // The button's drawable identified by the resource it came from, such as ic_media_pause.
        return shadowOf(((ImageButton) player.findViewById(R.id.playpause)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a button of the player notification: its PendingIntent starts the service it names. */
    @SuppressWarnings("unchecked")
    static void tap(Context context, int buttonId) throws Exception {
        // A one-element array, so the lambda can hand the captured PendingIntent back.
        final PendingIntent[] tapped = new PendingIntent[1];
        // The handler only records the PendingIntent and reports the click as handled; the service
        // it names is started below.
        notificationView(context, (view, pendingIntent, response) -> {
            tapped[0] = pendingIntent;
            return true;
        }).findViewById(buttonId).performClick();
        Intent intent = shadowOf(tapped[0]).getSavedIntent();
        // The class the intent's component names, loaded and treated as a Service.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Creates the service and delivers the intent with flags 0 and start id 1, then drains the
        // main looper so work the service posted there has run before returning.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the active network and delivers CONNECTIVITY_CHANGE to the receivers registered for it. */
    static void setConnected(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online gives a connected Wi-Fi network; offline leaves no active network at all.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the registered receivers handle the broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward and runs each task due by then, so idle(2800)
        // followed by idle(200) reaches the same point as idle(3000).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
