/*
 * Reacts to connectivity broadcasts for the activity given through setActivity, which must be set
 * before the first broadcast because every branch looks up views on it. When offline it plays the
 * banner's show-then-hide animation and switches the WebView to prefer cached content. When back
 * online it restores default caching and, while the offline page is showing, reloads the page and
 * briefly shows a notice.
 */
package com.oblatia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private Activity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DetectConnection.checkInternetConnection(context)) {
            animateShowTextView();
            WebView myWebView = activity.findViewById(R.id.webView);
            // LOAD_CACHE_ELSE_NETWORK makes the WebView use cached resources when it has them,
            // even expired ones, while there is no network.
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }else{
            // Back online: default caching is restored; only while the offline page is showing does
            // this also reload and show textView3 for 5000 ms before hiding it and the layout.
            WebView myWebView = activity.findViewById(R.id.webView);
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            if(MainActivity.isShowingOffline){
                myWebView.reload();
                final TextView textView = activity.findViewById(R.id.textView3);
                textView.setVisibility(View.VISIBLE);
                final LinearLayout linearLayout = activity.findViewById(R.id.linearLayout);
                linearLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayout.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.INVISIBLE);
                    }
                }, 5000);
            }
        }
    }

    private void animateShowTextView(){
        //animates the internet connection loss top banner
        Animation showAnimation = AnimationUtils.loadAnimation(activity, R.anim.show_internet_conn);
        showAnimation.reset();
        TextView tv = activity.findViewById(R.id.textView);
        // Stops any banner animation still running from an earlier broadcast, so the new one
        // starts from its beginning.
        tv.clearAnimation();
        tv.startAnimation(showAnimation);

        // The hide animation is chained to the end of the show animation, so the banner is hidden
        // again without waiting for a further broadcast.
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.hide_internet_conn);
                hideAnimation.reset();
                TextView tv = activity.findViewById(R.id.textView);
                tv.clearAnimation();
                tv.startAnimation(hideAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Called by the activity before it registers this receiver.
     */
    public void setActivity(Activity act){
        activity = act;
    }
}
