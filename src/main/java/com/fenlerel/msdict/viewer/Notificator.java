/*
 * Reads promo_end from Firebase Remote Config to decide whether the promotion runs. update posts
 * at most one notification per end date and stores that date as promo-notified, so later calls
 * return early. Premium users get no notification. The notification opens MainActivity with the
 * BULK_PROMO action.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The promotion of the premium purchase: it runs until the remote config's promo_end date
 * (yyyy-MM-dd), and update tells the user of it once with a notification that opens the
 * promotion.
 */
public class Notificator {
    static final String CHANNEL = "promo";

    public static boolean isPromoActive(Context context) {
        String end = FirebaseRemoteConfig.getInstance().getString("promo_end");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Zero-padded year-month-day strings sort in date order, so compareTo <= 0 means today is
        // on or before the end day, which still counts. An empty promo_end means no promotion. The
        // US locale keeps the digits ASCII in any device language.
        return end.length() > 0 && today.compareTo(end) <= 0;
    }

    public static String getPromoText(Context context, boolean limited) {
        return context.getString(limited ? R.string.promo_text_limited : R.string.promo_text);
    }

    public static void update(Context context) {
        String end = FirebaseRemoteConfig.getInstance().getString("promo_end");
        if (!isPromoActive(context) || MSDictApp.isPremium(context)
                || end.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("promo-notified", null))) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("promo-notified", end).apply();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.btn_go_premium), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.BULK_PROMO", null, context, MainActivity.class);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.btn_go_premium))
                .setContentText(getPromoText(context, false))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // With the fixed id 1, a later notify replaces this notification instead of adding
        // another.
        manager.notify(1, notification);
    }
}
