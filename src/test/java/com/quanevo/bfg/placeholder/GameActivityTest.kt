/*
 * Runs GameActivity under Robolectric and checks several behaviours. Both static accessors must
 * return the live instances. A notification id in the launch intent or in a later intent must
 * reach the native message queue as message 9000, and empty or missing ids must push nothing. The
 * tests also cover the store-opening helper, including its https fallback, and the package helper.
 */
package com.quanevo.bfg.placeholder

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.quanevo.bfg.placeholder.helpers.helperFuncs
import com.quanevo.bfg.placeholder.notifications.NotificationPublisher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /** Launches GameActivity as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private fun launch(notifId: String?): ActivityController<GameActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        if (notifId != null) intent.putExtra(NotificationPublisher.NOTIFICATION_ID, notifId)
        // setup() runs create, start and resume, so the observers' onCreate has already run when a
        // test reads the queue.
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup()
    }

    /**
     * Reads the queue through the static accessor, so it sees the processor of the most recently
     * created activity.
     */
    private fun messages() = GameActivity.getGameActivity().m_GameNativeMsgProcessor.m_messages.toList()

    @Test fun startsTheApp() {
        val activity = launch(null).get()
        assertSame(RuntimeEnvironment.getApplication(), App.getApp())
        assertSame(activity, GameActivity.getGameActivity())
    }

    @Test fun coldStartHandsTheTappedIdToTheGame() {
        launch("42")
        // Cold start: the id arrives in the launch intent and is handled during onCreate.
        assertEquals(listOf(Pair(9000, "42")), messages())
    }

    @Test fun warmStartHandsTheTappedIdToTheGame() {
        launch(null).newIntent(Intent().putExtra(NotificationPublisher.NOTIFICATION_ID, "7"))
        // Warm start: the id arrives through onNewIntent on an activity that is already running.
        assertEquals(listOf(Pair(9000, "7")), messages())
    }

    @Test fun missingOrEmptyIdPushesNothing() {
        // Covers two cases: an empty id at launch, and a new intent that has no id extra at all.
        launch("").newIntent(Intent())
        assertTrue(messages().isEmpty())
    }

    @Test fun opensTheStorePage() {
        val activity = launch(null).get()
        helperFuncs.openInMarket(activity, "com.example.game")
        // Activity checks are off by default, so Robolectric records the market intent as started
        // even though nothing handles it.
        assertEquals("market://details?id=com.example.game", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun fallsBackToHttpsWhenNothingHandlesMarket() {
        val activity = launch(null).get()
        // With checks on, starting an intent that nothing handles fails. Only the https page gets
        // a handler, so openInMarket has to fall back to it.
        shadowOf(activity.application).checkActivities(true)
        val https = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(https, browser)
        helperFuncs.openInMarket(activity, "com.example.game")
        assertEquals(https.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun givesTheAppPackage() {
        launch(null)
        // The expected value is the build's own package, not the package these classes are in.
        assertEquals("com.quanevo.cc5", helperFuncs.getAppPkg())
    }
}
