package com.quanevo.bfg.placeholder.billing

import android.content.Intent

/**
 * Follows GameActivity's life: it calls each observer from its own onCreate and onNewIntent.
 */
abstract class ActivityObserver {

    open fun onCreate() {}

    open fun onNewIntent(intent: Intent?) {}
}
