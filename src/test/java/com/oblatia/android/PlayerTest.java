/*
 * Tests the player notification, id 2 on the "Oblatia" channel, which the page's JSInterface calls
 * post and update. Each button tap goes through Start.tap, which runs the service the button's
 * PendingIntent names, and is judged by the last script evaluated in the WebView. Setup enables
 * the buttons, so prev and next begin active.
 */
package com.oblatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The page drives the player notification, and its buttons drive the page. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private MainActivity activity;
    private WebView webView;
    private JSInterface page;
    private NotificationManager notifications;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        page = (JSInterface) shadowOf(webView).getJavascriptInterface("android");
        // Without this, prev and next could start disabled and their taps would run no script.
        page.enableButtons();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    private int playPauseIcon() {
        return Start.playPauseIcon(Start.notificationView(activity));
    }

    /**
     * A tap's effect is the script it runs in the page, so the last evaluated script is returned;
     * it is null when no script has run yet.
     */
    private String tap(int buttonId) throws Exception {
        Start.tap(activity, buttonId);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void playAndPausePostTheOngoingPlayerWithTheIconOfWhatATapDoes() {
        page.play();
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("Oblatia", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The icon shows what a tap would do: while playing it is pause, while paused it is play.
        assertEquals(android.R.drawable.ic_media_pause, playPauseIcon());
        page.pause();
        assertEquals(android.R.drawable.ic_media_play, playPauseIcon());
    }

    @Test
    public void displaySectionCutsTheTitleTo20AndTheSectionTo24Characters() {
        // The 30-character title keeps 17 characters plus "..." to make 20; the 33-character
        // section keeps 21 plus "..." to make 24.
        page.displaySection("The Thirty Character Long Book", "A section title that runs to 33 c");
        assertEquals("The Thirty Charac...",
                ((TextView) Start.notificationView(activity).findViewById(R.id.bookTitle)).getText().toString());
        assertEquals("A section title that ...",
                ((TextView) Start.notificationView(activity).findViewById(R.id.bookSection)).getText().toString());
    }

    @Test
    public void eachButtonRunsItsScriptAndPlayPauseRebuildsThePlayer() throws Exception {
        page.play();
        assertEquals("moveToSection(-1);", tap(R.id.prev));
        assertEquals("seek(-10);", tap(R.id.rw));
        assertEquals("seek(30);", tap(R.id.ff));
        assertEquals("moveToSection(1);", tap(R.id.next));
        Notification before = shadowOf(notifications).getNotification(2);
        assertEquals("pause();", tap(R.id.playpause));
        // A play/pause tap posts a new Notification object instead of leaving the old one in
        // place.
        assertNotSame(before, shadowOf(notifications).getNotification(2));
        // Once the page reports pause, the same button runs play().
        page.pause();
        assertEquals("play();", tap(R.id.playpause));
    }

    @Test
    public void prevAndNextDoNothingWhileThePageDisablesThem() throws Exception {
        page.pause();
        page.disablePrev();
        // The rw tap sets the last script to "seek(-10);", so an unchanged script after the prev
        // tap shows that prev ran no script.
        tap(R.id.rw);
        assertEquals("seek(-10);", tap(R.id.prev));
        assertEquals("moveToSection(1);", tap(R.id.next));
        page.disableNext();
        tap(R.id.rw);
        assertEquals("seek(-10);", tap(R.id.next));
        assertEquals("moveToSection(-1);", tap(R.id.prev));
        // Re-enabling both restores each button's script.
        page.enableButtons();
        assertEquals("moveToSection(1);", tap(R.id.next));
        assertEquals("moveToSection(-1);", tap(R.id.prev));
    }

    @Test
    public void aTapInANewProcessWithNoPageYetDoesNothing() throws Exception {
        page.play();
        // Clearing JSInterface's static WebView is as a new process would be, before any page
        // exists; the tap must run no script, and it must not throw.
        ReflectionHelpers.setStaticField(JSInterface.class, "webView", null);
        assertEquals(null, tap(R.id.playpause));
    }
}
