/*
 * Stores the Application instance in onCreate so getApp can return it; calling getApp earlier
 * throws.
 */
package com.quanevo.bfg.placeholder

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        m_app = this
    }

    companion object staticFields {
        private lateinit var m_app: App

        @JvmStatic fun getApp(): App {
            return m_app
        }
    }
}
