// Stand-in for the Appodeal ad SDK (an ad service; not rebuilt here): a rewarded video that counts
// as loaded once the SDK is initialized with an app key, and that show() plays by calling the
// registered callbacks: shown, then finished and closed.
package com.appodeal.ads

import android.app.Activity
import android.content.Context

interface RewardedVideoCallbacks {
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoShown()
    fun onRewardedVideoFinished(amount: Double, name: String?)
    fun onRewardedVideoClosed(finished: Boolean)
    fun onRewardedVideoExpired()
}

object Appodeal {
    const val REWARDED_VIDEO = 128

    private var loadedTypes = 0
    private var rewardedVideoCallbacks: RewardedVideoCallbacks? = null

    /** The stand-in has no ad networks, so there is none to leave out. */
    fun disableNetwork(context: Context, network: String) {}

    /** The stand-in asks for no location. */
    fun disableLocationPermissionCheck() {}

    fun initialize(activity: Activity, appKey: String, adTypes: Int) {
        if (appKey.isNotEmpty()) loadedTypes = loadedTypes or adTypes
    }

    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks) {
        rewardedVideoCallbacks = callbacks
    }

    fun isLoaded(adTypes: Int) = adTypes != 0 && loadedTypes and adTypes == adTypes

    fun show(activity: Activity, adTypes: Int): Boolean {
        if (adTypes != REWARDED_VIDEO || !isLoaded(adTypes)) return false
        rewardedVideoCallbacks?.apply {
            onRewardedVideoShown()
            onRewardedVideoFinished(1.0, null)
            onRewardedVideoClosed(true)
        }
        return true
    }
}
