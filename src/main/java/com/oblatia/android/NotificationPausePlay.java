/*
 * Builds the media-player notification from the static player state in JSInterface. The
 * abbreviated title and section fill the custom layout, and the play/pause button shows a pause
 * icon while playing and a play icon otherwise. Each of the five buttons gets a PendingIntent that
 * starts NotificationReturnSlot with an action extra, and that service forwards the tap to the
 * page. The notification is ongoing and not auto-cancelled, so it stays until it is cancelled by
 * its id.
 */
package com.oblatia.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Posts the player notification with id 2 on channel "Oblatia". Each call replaces the previous
 * one using the current JSInterface state.
 */
class NotificationPausePlay {
    static void buildNotification(Context context){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Oblatia")
                .setContentTitle("Leading Change")
                .setContentText("Overview")
                .setSmallIcon(R.drawable.notification_icon)
                .setOngoing(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.bookTitle,JSInterface.bookTitle);
        contentView.setTextViewText(R.id.bookSection,JSInterface.bookSection);

        // The icon shows what a tap will do: pause while playing, play while stopped.
        if(JSInterface.playing){
            contentView.setImageViewResource(R.id.playpause, android.R.drawable.ic_media_pause);
        }else{
            contentView.setImageViewResource(R.id.playpause, android.R.drawable.ic_media_play);
        }

        // Listeners are attached to this fresh RemoteViews on every build, because each rebuild
        // replaces the whole custom view.
        setListeners(context,contentView);
        builder.setCustomContentView(contentView);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, builder.build());
    }

    private static void setListeners(Context context, RemoteViews view) {
        //prev
        Intent buttonIntent;
        buttonIntent = new Intent(context, NotificationReturnSlot.class);
        buttonIntent.putExtra("action", "prev");
        // Request codes 0 to 4 keep the five PendingIntents distinct. Extras are ignored when
        // intents are matched, so with one shared code and flags 0 every button would reuse the
        // first intent and send "prev".
        view.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(context, 0, buttonIntent, 0));
        //Rr
        buttonIntent = new Intent(context, NotificationReturnSlot.class);
        buttonIntent.putExtra("action", "rw");
        view.setOnClickPendingIntent(R.id.rw, PendingIntent.getService(context, 1, buttonIntent, 0));
        //pp
        buttonIntent = new Intent(context, NotificationReturnSlot.class);
        buttonIntent.putExtra("action", "playpause");
        view.setOnClickPendingIntent(R.id.playpause, PendingIntent.getService(context, 2, buttonIntent, 0));
        //ff
        buttonIntent = new Intent(context, NotificationReturnSlot.class);
        buttonIntent.putExtra("action", "ff");
        view.setOnClickPendingIntent(R.id.ff, PendingIntent.getService(context, 3, buttonIntent, 0));
        //next
        buttonIntent = new Intent(context, NotificationReturnSlot.class);
        buttonIntent.putExtra("action", "next");
        view.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 4, buttonIntent, 0));
    }
}
