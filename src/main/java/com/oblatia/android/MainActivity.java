package com.oblatia.android;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Hosts the single WebView that loads the website, exposes JSInterface to it as "android", and
 * listens for connectivity changes while started.
 */
public class MainActivity extends AppCompatActivity {
    public static boolean isShowingOffline;
    private WebView myWebView;
    public NotificationManager notificationManager;
    private NetworkChangeReceiver changeReceiver = new NetworkChangeReceiver();

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the apps orientation to portrait and ignore the rotation sensor
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //setup networking tolerance
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //init fabric for crash reporting
        Fabric.with(this, new Crashlytics());

        //generate main view
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webView);

        //Config Web View Settings
        WebSettings settings = myWebView.getSettings();
        // 5 * 1024 * 1024 = 5,242,880 bytes of application cache, stored in the app's cache
        // directory.
        settings.setAppCacheMaxSize(5 * 1024 * 1024);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess( true );
        settings.setAppCacheEnabled( true );
        settings.setCacheMode( WebSettings.LOAD_DEFAULT );
        settings.setJavaScriptEnabled( true );
        // Lets the page start audio without a tap, so the notification's play button, which calls
        // play() through script, can start playback.
        settings.setMediaPlaybackRequiresUserGesture(false);
        myWebView.setLongClickable(false);

        //Set JS interface callable objects
        myWebView.loadUrl(getResources().getString(R.string.website));
        myWebView.setWebViewClient(new WebViewClientReceiver(this));
        myWebView.addJavascriptInterface(new JSInterface(this, myWebView), "android");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver must have the activity before registration because onReceive looks up views
        // through it.
        changeReceiver.setActivity(this);
        IntentFilter iFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(changeReceiver,iFilter);
        // Runs on every start, not only the first, setting the WebView visible 3000 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //show the web view
                myWebView.setVisibility(View.VISIBLE);
            }
        }, 3000);
        //create the android notification channel and notification manager
        createNotificationChannel();
        // notificationManager is assigned only here, so onBackPressed and onDestroy rely on
        // onStart having run.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(changeReceiver);
        //clear the cache on the web view
        myWebView.clearCache(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myWebView.clearCache(true);
        // 2 is the id NotificationPausePlay posts with, so this removes the player notification.
        notificationManager.cancel(2);
    }

    @Override
    public void onBackPressed() {
        //if you can go back on the web view, do so
        if(myWebView.canGoBack()){
            myWebView.goBack();
            // After going back from the offline view, the banner layout is hidden 1000 ms later.
            if(isShowingOffline){
                final LinearLayout linearLayout = findViewById(R.id.linearLayout);
                linearLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayout.setVisibility(View.INVISIBLE);
                    }
                }, 1000);
            }
        }else{
            //just exit
            super.onBackPressed();
        }
        notificationManager.cancel(2);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Oblatia Media Player";
            String description = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // "Oblatia" must match the channel id in NotificationPausePlay. No sound is set
            // because that notification is reposted on every play, pause and section change.
            NotificationChannel channel = new NotificationChannel("Oblatia", name, importance);
            channel.setSound(null, null);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
