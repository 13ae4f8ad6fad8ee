// Stand-in for the WindMill ad SDK's rewarded video: a started SDK fills every load unless a test
// set WindMillAd.nextLoadError; show plays a ready ad through at once, unless a test set
// WindMillAd.nextShowClosedEarly. Members called by the app only.
package com.windmill.sdk.reward

import android.app.Activity
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

/**
 * loadAd fails with code 600000 when startWithAppId was never called; each test flag serves one
 * load or show and is then cleared, and show always drops readiness and reports closed.
 */
class WMRewardAdRequest(val placementId: String, var userId: String, val options: Map<String, Any>?)

class WMRewardInfo(val userId: String)

interface WMRewardAdListener {
    fun onVideoAdLoadSuccess(placementId: String?)
    fun onVideoAdPlayEnd(adInfo: AdInfo?)
    fun onVideoAdPlayStart(adInfo: AdInfo?)
    fun onVideoAdClicked(adInfo: AdInfo?)
    fun onVideoRewarded(adInfo: AdInfo?, rewardInfo: WMRewardInfo)
    fun onVideoAdClosed(adInfo: AdInfo?)
    fun onVideoAdLoadError(error: WindMillError, placementId: String)
    fun onVideoAdPlayError(error: WindMillError, placementId: String)
}

class WMRewardAd(val activity: Activity, val request: WMRewardAdRequest) {
    private var listener: WMRewardAdListener? = null
    var isReady = false
        private set

    fun setRewardedAdListener(listener: WMRewardAdListener) { this.listener = listener }

    fun loadAd() {
        val sdk = WindMillAd.sharedAds()
        val code = sdk.nextLoadError ?: if (sdk.appId == null) 600000 else null
        sdk.nextLoadError = null
        isReady = code == null
        if (code == null) listener?.onVideoAdLoadSuccess(request.placementId)
        else listener?.onVideoAdLoadError(WindMillError(code, "load failed"), request.placementId)
    }

    fun show(activity: Activity, options: Map<String, Any>?) {
        val sdk = WindMillAd.sharedAds()
        val closedEarly = sdk.nextShowClosedEarly
        sdk.nextShowClosedEarly = false
        isReady = false
        val info = AdInfo(request.placementId)
        listener?.onVideoAdPlayStart(info)
        if (!closedEarly) {
            listener?.onVideoRewarded(info, WMRewardInfo(request.userId))
            listener?.onVideoAdPlayEnd(info)
        }
        listener?.onVideoAdClosed(info)
    }
}
