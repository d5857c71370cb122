/*
 * Provides the game's main activity. On creation it records itself in a static field and then
 * passes onCreate, and later each new intent, to its lifecycle observers. The observer list holds
 * a NotificationsScheduler.
 */
package com.quanevo.bfg.placeholder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler

class GameActivity : Activity() {

    val m_GameNativeMsgProcessor = GameNativeMsgProcessor()

    private val m_observers: List<ActivityObserver> = listOf(NotificationsScheduler())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before the observers run, so an observer that calls getGameActivity gets
        // this instance and not an uninitialized field.
        m_gameActivity = this
        for (observer in m_observers)
            observer.onCreate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        for (observer in m_observers)
            observer.onNewIntent(intent)
    }

    companion object staticFields {
        private lateinit var m_gameActivity: GameActivity

        @JvmStatic fun getGameActivity(): GameActivity {
            return m_gameActivity
        }
    }
}
