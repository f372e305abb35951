/*
 * Holds one process-wide interstitial ad and builds the ad requests for it and for banners.
 * initialize must run before showInterstitial, because the interstitial is a lateinit property and
 * reading it earlier throws. After the first load, a listener loads the next ad each time one is
 * closed, so showInterstitial shows only an ad that has finished loading and otherwise does
 * nothing.
 */
package com.jallalio.gpsfaker

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

object AdManager {

    private lateinit var interstitialAd: InterstitialAd

    /**
     * Each call starts a new builder with the same fixed list of test devices, so banners and
     * interstitials use identical request settings.
     */
    private fun buildAdRequest(): AdRequest.Builder {
        return AdRequest.Builder().apply {
                addTestDevice("F3BD5007CB3FBF5555A5BA7A3074EBD0")
                addTestDevice("41D2083A5379ADAAFE9AF86253B6CA82")
                addTestDevice("6DD97526CC12DCCA7C26C557420064E3")
                addTestDevice("6A4E4BB87172D05A07CF5CA7ED0AE73E")
                addTestDevice("487686D3D3933A057AA0EE082343254D")
        }
    }

    private fun loadInterstitial(activity: Activity) {
        MobileAds.initialize(activity, activity.getString(R.string.google_ads_id))
        // The application context, so the process-wide interstitial does not keep the activity.
        interstitialAd = InterstitialAd(activity.applicationContext)
        interstitialAd.adUnitId = activity.getString(R.string.google_ads_interstitial_id)
        val adBuilder = buildAdRequest()
        interstitialAd.loadAd(adBuilder.build())
        // The listener is attached after the first loadAd, and every reload reuses the same
        // builder.
        interstitialAd.adListener = object : AdListener() {
            // Preload the next interstitial once the current one is dismissed
            override fun onAdClosed() {
                interstitialAd.loadAd(adBuilder.build())
            }
        }
    }

    /**
     * Each call replaces the interstitial with a new one bound to the application.
     */
    fun initialize(activity: Activity) {
        loadInterstitial(activity)
    }

    fun showInterstitial() {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }

    fun loadBanner(adView: AdView?) {
        // A null view is skipped without loading anything.
        adView?.loadAd(buildAdRequest().build())
    }
}
