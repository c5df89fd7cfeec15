/*
 * Receives notification button taps as a started service and turns each action extra into a
 * JavaScript call on the WebView stored by JSInterface. prev and next are forwarded only while
 * JSInterface allows them, the seek buttons send seek(-10) or seek(30), and play/pause picks its
 * call from the playing flag. Each start stops itself by its own startId once it has been handled.
 */
package com.oblatia.android;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;

public class NotificationReturnSlot extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, where the WebView calls below must be made.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Depends on JSInterface having stored a WebView; until then (as in a new process while the
        // old player notification still shows) the getter returns null and the tap is ignored.
        WebView myWebView = JSInterface.getMainWebView();
        if (myWebView == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The action comes from the extra set in NotificationPausePlay; an unknown action, or prev
        // and next while disabled, matches no branch and only stops the service.
        String received = (String) intent.getExtras().get("action");
        if (received.equals("prev") && JSInterface.enablePrev) {
            // evaluateJavascript exists from KitKat on; older releases run the same call through a
            // javascript: URL.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                myWebView.evaluateJavascript("moveToSection(-1);", null);
            }else{
                myWebView.loadUrl("javascript:moveToSection(-1);");
            }
            Log.d("BORK","PREV");
        } else if (received.equals("rw")) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                myWebView.evaluateJavascript("seek(-10);", null);
            }else{
                myWebView.loadUrl("javascript:seek(-10);");
            }
            Log.d("BORK","RR");
        } else if (received.equals("playpause")) {
            Log.d("BORK","PP");
            // The call sent is the opposite of the stored state, so while the page has not yet
            // reported play or pause, a tap sends play().
            if(!JSInterface.playing){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    myWebView.evaluateJavascript("play();", null);
                }else{
                    myWebView.loadUrl("javascript:play();");
                }
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    myWebView.evaluateJavascript("pause();", null);
                }else{
                    myWebView.loadUrl("javascript:pause();");
                }
            }
            // Rebuilt at once with the old playing flag, because the flag changes only when
            // JSInterface.play or JSInterface.pause is called.
            NotificationPausePlay.buildNotification(getApplicationContext());
        } else if(received.equals("ff")) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                myWebView.evaluateJavascript("seek(30);", null);
            }else{
                myWebView.loadUrl("javascript:seek(30);");
            }
            Log.d("BORK","FF");
        } else if(received.equals("next") && JSInterface.enableNext) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                myWebView.evaluateJavascript("moveToSection(1);", null);
            }else{
                myWebView.loadUrl("javascript:moveToSection(1);");
            }
            Log.d("BORK","NEXT");
        }
        // With START_NOT_STICKY, if the process is killed the service is not restarted until
        // another button tap.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
