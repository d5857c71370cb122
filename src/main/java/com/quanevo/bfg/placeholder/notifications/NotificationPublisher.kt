/*
 * Receives the broadcast fired by the scheduler's alarm and posts it as a notification. It reads
 * the title, text and id extras, then wraps a launch of GameActivity that carries the id back, so
 * the game can tell which notification was tapped.
 */
package com.quanevo.bfg.placeholder.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R

class NotificationPublisher : BroadcastReceiver() {

    companion object staticFields {
        const val NOTIFICATION_TITLE = "NOTIFICATION_TITLE"
        const val NOTIFICATION_TEXT = "NOTIFICATION_TEXT"
        const val NOTIFICATION_ID = "NOTIFICATION_ID"
        const val CHANNEL_ID = "main_channel"
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        if(context == null || intent == null)
            return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NotificationPublisher.CHANNEL_ID,
                    context.packageName + " notification", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Notifications from " + context.packageName
            notificationManager.createNotificationChannel(channel)
        }

        // title is null when scheduleNotification was given an empty title, since that extra is
        // then never put.
        val title = intent.getStringExtra(NotificationPublisher.NOTIFICATION_TITLE)
        val text = intent.getStringExtra(NotificationPublisher.NOTIFICATION_TEXT)
        val notifIdStr = intent.getStringExtra(NotificationPublisher.NOTIFICATION_ID)

        val intentStartGame = Intent(context, GameActivity::class.java)
        intentStartGame.action = Intent.ACTION_MAIN
        // With SINGLE_TOP, a GameActivity already on top gets the intent through onNewIntent
        // instead of a new instance being made, and that is where NotificationsScheduler reads the
        // id.
        intentStartGame.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intentStartGame.putExtra(NotificationPublisher.NOTIFICATION_ID, notifIdStr)
        // The request code is the current time cut to Int, so separate notifications get separate
        // PendingIntents rather than one updated in place with the latest id.
        val pendingIntentStartGame = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(),
                intentStartGame, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntentStartGame)
        // Because the id is fixed at 0, a new notification replaces the one still shown.
        notificationManager.notify(0, builder.build())
    }
}
