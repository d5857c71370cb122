/*
 * Schedules alarms that later post notifications through NotificationPublisher, and reports taps
 * on them to the game's native side. scheduleNotification packs the text and id into a broadcast
 * PendingIntent and sets an inexact wake-up alarm. After a tap, the onCreate and onNewIntent
 * callbacks take the id from GameActivity's intent and push it to the game's message processor.
 */
package com.quanevo.bfg.placeholder.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import com.quanevo.cc5.BuildConfig

class NotificationsScheduler : ActivityObserver() {

    /**
     * Covers a start from a notification tap. An intent without the id extra yields an empty
     * string, and then nothing is pushed.
     */
    override fun onCreate() {
        val intent = GameActivity.getGameActivity().intent
        val notifId = intent?.getStringExtra(NotificationPublisher.NOTIFICATION_ID) ?: ""
        if (notifId.isNotEmpty()) {
            onNotificationClickCallback(notifId)
        }
    }

    /**
     * Covers taps while the SINGLE_TOP GameActivity is already on top.
     */
    override fun onNewIntent(intent: Intent?) {
        val notifId = intent?.getStringExtra(NotificationPublisher.NOTIFICATION_ID) ?: ""
        if (notifId.isNotEmpty()) {
            onNotificationClickCallback(notifId)
        }
    }


    fun onNotificationClickCallback(notifId: String) {

        GameActivity.getGameActivity().m_GameNativeMsgProcessor.pushMessage(9000, notifId)
    }

    companion object staticFields {
        @JvmStatic
        fun scheduleNotification(startTimeSec: Long, windowLengthSec: Long,
                                 title: String, text: String, notifId: String) {

            // When LOCAL_NOTIFICATION is off in this build, nothing is scheduled.
            if (!BuildConfig.LOCAL_NOTIFICATION)
                return

            val app = App.getApp()
            val notificationIntent = Intent(app, NotificationPublisher::class.java)
            if (title.length != 0)
                notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title)
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TEXT, text)
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notifId)
            // pending intent delivering the broadcast to NotificationPublisher
            val pendingIntent = PendingIntent.getBroadcast(app, System.currentTimeMillis().toInt(), notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            // alarm fires within the given time window
            val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Times are wall-clock seconds since the epoch, turned into milliseconds. For example,
            // startTimeSec of now plus 3600 fires at the earliest an hour from now, and a
            // windowLengthSec of 600 lets the system delay it up to 600,000 ms more.
            am.setWindow(AlarmManager.RTC_WAKEUP, startTimeSec * 1000, windowLengthSec * 1000, pendingIntent)
        }

        @JvmStatic
        fun cancelAllNotifications() {
            val notificationManager = App.getApp().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes notifications already shown; alarms set by scheduleNotification stay
            // pending.
            notificationManager.cancelAll()
        }
    }
}
