/*
 * Wraps one WindMill rewarded-video ad: init configures the shared SDK, builds a WMRewardAd for
 * the stored user id and starts loading it. A listener logs playback and sends load failures and
 * earned rewards to the web layer as window events through MainActivity's bridge. showRewardAd
 * sets and saves the user id, then shows a ready ad or starts another load. init must run first,
 * since until then rewardVideoAd is null and showRewardAd returns false without showing or loading
 * anything.
 */
package com.pelrato.app

import android.app.Activity
import android.app.Application
import android.util.Log
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.WindMillConsentStatus
import com.windmill.sdk.WindMillError
import com.windmill.sdk.WindMillUserAgeStatus
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.reward.WMRewardAd
import com.windmill.sdk.reward.WMRewardAdListener
import com.windmill.sdk.reward.WMRewardAdRequest
import com.windmill.sdk.reward.WMRewardInfo

class Ads {

    /**
     * Null until init runs; each init call replaces it with a new instance and listener.
     */
    private var rewardVideoAd: WMRewardAd? = null

    /**
     * Age and consent flags are set on the shared instance before startWithAppId is called.
     */
    private fun initSdk(application: Application) {
        val ad = WindMillAd.sharedAds()
        ad.setDebugEnable(false) // 关闭控制台日志
        ad.setUserAge(18)
        ad.setAdult(true)
        ad.setPersonalizedAdvertisingOn(true)
        ad.setIsAgeRestrictedUser(WindMillUserAgeStatus.WindAgeRestrictedStatusNO)
        ad.setUserGDPRConsentStatus(WindMillConsentStatus.ACCEPT)
        ad.startWithAppId(application, "YOUR_APP_ID")
    }

    fun init(application: Application, activity: Activity) {
        initSdk(application)
        Log.i(TAG, "TradPlus SDK 初始化成功！")
        initRewardAd(activity)
    }

    private fun initRewardAd(activity: Activity): Boolean {
        Log.i(TAG, "-------- initRewardAd --------")
        // Uses the id last saved by showRewardAd, or "1" when none is stored.
        val userId: String = Pref.getUserId(activity)
        val wmRewardAdRequest = WMRewardAdRequest("YOUR_PLACEMENT_ID", userId, null)
        rewardVideoAd = WMRewardAd(activity, wmRewardAdRequest)
        rewardVideoAd?.setRewardedAdListener(object : WMRewardAdListener {
            // Set by onVideoRewarded and cleared on every close, so each close reports only the ad
            // just shown.
            private var rewarded = false

            override fun onVideoAdLoadSuccess(placementId: String?) {
                Log.i(TAG, "广告加载完成")
            }

            override fun onVideoAdPlayEnd(adInfo: AdInfo?) {
                Log.i(TAG, "视频播放结束")
            }

            override fun onVideoAdPlayStart(adInfo: AdInfo?) {
                Log.i(TAG, "视频开始播放")
            }

            override fun onVideoAdClicked(adInfo: AdInfo?) {
                Log.i(TAG, "视频广告被点击")
            }

            override fun onVideoRewarded(adInfo: AdInfo?, rewardInfo: WMRewardInfo) {
                Log.i(TAG, "视频广告激励回调")
                rewarded = true
            }

            override fun onVideoAdClosed(adInfo: AdInfo?) {
                Log.i(TAG, "视频广告被关闭")
                // JS receives adRewardedEvent on close, and only when onVideoRewarded came first.
                when (activity) {
                    is MainActivity -> {
                        if (rewarded) activity.bridge.triggerJSEvent("adRewardedEvent", "window")
                    }
                }
                // Cleared even when the activity is not a MainActivity, so a stale reward cannot
                // fire on a later close.
                rewarded = false
            }

            override fun onVideoAdLoadError(error: WindMillError, placementId: String) {
                Log.e(TAG, "视频加载错误: ${error.errorCode}, ${error.message}")
                when (activity) {
                    is MainActivity -> {
                        when (error.errorCode) {
                            // Error code 700000 sends adUnfilledEvent and any other code sends
                            // adLoadErrEvent; nothing is sent when the activity is not a
                            // MainActivity.
                            700000 -> activity.bridge.triggerJSEvent("adUnfilledEvent", "window")
                            else -> activity.bridge.triggerJSEvent("adLoadErrEvent", "window")
                        }
                    }
                }
            }

            override fun onVideoAdPlayError(error: WindMillError, placementId: String) {
                Log.e(TAG, "视频播放错误")
            }
        })
        rewardVideoAd?.loadAd()
        // Always true; the load result arrives later through the listener.
        return true
    }

    fun showRewardAd(activity: Activity, userId: String): Boolean {
        // Stored as well, so a later init builds its request with this id.
        rewardVideoAd?.request?.userId = userId
        Pref.setUserId(activity, userId)
        Log.i(TAG, rewardVideoAd?.request?.userId.toString())
        // 显示广告
        if (rewardVideoAd != null && rewardVideoAd!!.isReady) {
            rewardVideoAd?.show(activity, null)
            return true
        }
        // 广告未准备好
        rewardVideoAd?.loadAd()
        return false
    }
}
