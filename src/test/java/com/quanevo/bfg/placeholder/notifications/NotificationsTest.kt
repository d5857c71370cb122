/*
 * Tests the notification path end to end under Robolectric. scheduleNotification must set one
 * windowed RTC_WAKEUP alarm whose broadcast carries the title, text and id to
 * NotificationPublisher. Firing that alarm must create main_channel and post a notification with
 * the launcher icon, and tapping it must reopen GameActivity with the same id. The remaining tests
 * cover an empty title, a null context or intent, and cancelling notifications.
 */
package com.quanevo.bfg.placeholder.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    /** Schedules a notification and fires its alarm; gives the alarm's broadcast. */
    private fun scheduleAndFire(title: String): Intent {
        // The time arguments are in seconds, as the asserts show: 1_700_000_000 becomes
        // triggerAtMs 1_700_000_000_000, and 600 becomes a 600_000 ms window.
        NotificationsScheduler.scheduleNotification(1_700_000_000, 600, title, "Come back", "42")
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(1_700_000_000_000, alarm.triggerAtMs)
        assertEquals(600_000, alarm.windowLengthMs)
        // Sends the alarm's PendingIntent directly; idling the main looper then delivers the
        // broadcast to NotificationPublisher.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The callers check this wrapped broadcast for its target class and its extras.
        return shadowOf(alarm.operation).savedIntent
    }

    private fun shown() = shadowOf(notificationManager).allNotifications

    @Test fun schedulesTheAlarmWithTheNotification() {
        val broadcast = scheduleAndFire("Hello")
        assertEquals(NotificationPublisher::class.java.name, broadcast.component!!.className)
        assertEquals("Hello", broadcast.getStringExtra(NotificationPublisher.NOTIFICATION_TITLE))
        assertEquals("Come back", broadcast.getStringExtra(NotificationPublisher.NOTIFICATION_TEXT))
        assertEquals("42", broadcast.getStringExtra(NotificationPublisher.NOTIFICATION_ID))
    }

    @Test fun showsItWhenTheAlarmFires() {
        scheduleAndFire("Hello")
        // By the time it posts, the publisher must have created the channel itself.
        assertNotNull(notificationManager.getNotificationChannel("main_channel"))
        val notification = shown().single()
        assertEquals("main_channel", notification.channelId)
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        // This is the intent that GameActivityTest follows into the native message queue.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(GameActivity::class.java.name, tap.component!!.className)
        assertEquals("42", tap.getStringExtra(NotificationPublisher.NOTIFICATION_ID))
    }

    @Test fun emptyTitleLeavesTheTitleOut() {
        val broadcast = scheduleAndFire("")
        // An empty title must be left out entirely, not sent as an empty extra, and the posted
        // notification then has no title.
        assertFalse(broadcast.hasExtra(NotificationPublisher.NOTIFICATION_TITLE))
        assertNull(shown().single().extras.getCharSequence(Notification.EXTRA_TITLE))
    }

    @Test fun nullContextOrIntentShowsNothing() {
        // Each call is missing one argument; neither may throw or post anything.
        NotificationPublisher().onReceive(app, null)
        NotificationPublisher().onReceive(null, Intent())
        assertTrue(shown().isEmpty())
    }

    @Test fun cancelsShownNotifications() {
        scheduleAndFire("Hello")
        // Cancelling must also remove notifications that are already on screen.
        NotificationsScheduler.cancelAllNotifications()
        assertTrue(shown().isEmpty())
    }
}
