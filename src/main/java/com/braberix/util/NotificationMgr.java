/*
 * Holds one process-wide helper that posts, replaces and removes a single ongoing, low-importance
 * status notification on its own channel. getInstance returns null until init has run, and a later
 * init replaces the instance. Each notifyStatusChanged posts under the same fixed id, so the shown
 * notification is replaced rather than added, and cancelStatusChanged removes it.
 */
package com.braberix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps one status notification for the application; each call replaces it.
 */
public class NotificationMgr {

    private static final int STATUS_ID = 1;
    private static final String CHANNEL_ID = "status";

    private static NotificationMgr instance;

    private final Context context;
    private final NotificationManager manager;

    private NotificationMgr(Context context) {
        // Only the application context is kept, so the static instance does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id does not fail, so init may run more
        // than once.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_LOW));
    }

    public static synchronized void init(Context context) {
        instance = new NotificationMgr(context);
    }

    public static synchronized NotificationMgr getInstance() {
        return instance;
    }

    /**
     * Shows the status text with its icon; a tap sends the action, with the extras, to this
     * application. The title is the application's label when none is given.
     */
    public void notifyStatusChanged(String title, String action, String text, int icon, Bundle extras) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The extras are not part of intent matching, so with request code 0 and the same action
        // an earlier pending intent would be reused; FLAG_UPDATE_CURRENT gives it the newest
        // extras.
        PendingIntent tap = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
        manager.notify(STATUS_ID, notification);
    }

    public void cancelStatusChanged() {
        manager.cancel(STATUS_ID);
    }
}
