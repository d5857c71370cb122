/*
 * Builds store links for a package id and opens that app's store page. openInMarket first tries
 * the short market or amzn scheme link. If no installed activity handles it, the
 * ActivityNotFoundException leads to a second try with the https link for the same store.
 * isGooglePlay returns true, so the Play links are the ones used.
 */
package com.quanevo.bfg.placeholder.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.quanevo.bfg.placeholder.App

class helperFuncs {

    companion object staticFields {

        //Build google play or amazon store link
        fun getGPLinkByPkg(pkgId: String, shortLink: Boolean): String {
            if(shortLink)
                return "market://details?id=" + pkgId
            else
                return "https://play.google.com/store/apps/details?id=" + pkgId
        }

        fun getAmazonLinkByPkg(pkgId: String, shortLink: Boolean): String {
            if(shortLink)
                return "amzn://apps/android?p=" + pkgId
            else
                return "https://www.amazon.com/gp/mas/dl/android?p=" + pkgId
        }

        fun isGooglePlay(): Boolean {
            return true
        }

        /**
         * For pkgId x, the first intent views the market details link for x and the fallback views
         * the https Play page for x; an exception thrown by the second startActivity is not
         * caught.
         */
        @JvmStatic fun openInMarket(activity: Activity, pkgId: String) {
            val bIsGp = isGooglePlay()
            val link = if (bIsGp) getGPLinkByPkg(pkgId, true)
                             else getAmazonLinkByPkg(pkgId, true)
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse(link)))
            } catch (anf: ActivityNotFoundException) {
                val webLink = if (bIsGp) getGPLinkByPkg(pkgId, false)
                                else getAmazonLinkByPkg(pkgId, false)
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse(webLink)))
            }
        }
        @JvmStatic fun getAppPkg() : String {
            return App.getApp().packageName
        }
    }
}
