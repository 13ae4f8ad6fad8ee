// Stand-in for the WindMill ad SDK, which no registry here serves: it keeps the flags it is given
// and whether it was started, so that the app's code runs. Members called by the app only.
package com.windmill.sdk

import android.content.Context

enum class WindMillConsentStatus { ACCEPT }

enum class WindMillUserAgeStatus { WindAgeRestrictedStatusNO }

class WindMillError(val errorCode: Int, val message: String)

class WindMillAd private constructor() {
    var debugEnabled = true
    var age = 0
    var adultUser = false
    var personalizedAds = false
    var ageRestricted: WindMillUserAgeStatus? = null
    var consent: WindMillConsentStatus? = null
    var appId: String? = null

    /** Set by a test only: the error code that the next load fails with (700000 is no fill). */
    var nextLoadError: Int? = null

    /** Set by a test only: the next shown ad is closed before its end, so it gives no reward. */
    var nextShowClosedEarly = false

    fun setDebugEnable(value: Boolean) { debugEnabled = value }
    fun setUserAge(value: Int) { age = value }
    fun setAdult(value: Boolean) { adultUser = value }
    fun setPersonalizedAdvertisingOn(value: Boolean) { personalizedAds = value }
    fun setIsAgeRestrictedUser(value: WindMillUserAgeStatus) { ageRestricted = value }
    fun setUserGDPRConsentStatus(value: WindMillConsentStatus) { consent = value }

    fun startWithAppId(context: Context, appId: String) { this.appId = appId }

    companion object {
        private val shared = WindMillAd()
        @JvmStatic fun sharedAds() = shared
    }
}
