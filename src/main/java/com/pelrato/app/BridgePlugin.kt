/*
 * Exposes native actions to the web layer through Capacitor under the plugin name "Bridge": ad
 * setup and rewarded ads, quitting the app, and reading or writing a first-launch flag via Pref.
 * The two ad methods first check that the host activity is MainActivity and its application is
 * App, rejecting the call otherwise. The other methods pass the current activity straight through.
 */
package com.pelrato.app

import android.app.Application
import android.util.Log
import androidx.core.app.ActivityCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.system.exitProcess

@CapacitorPlugin(name = "Bridge")
class BridgePlugin : Plugin() {

    override fun handleOnDestroy() {
        super.handleOnDestroy()
    }

    @PluginMethod
    fun initAds(call: PluginCall) {
        val currentActivity = activity
        // The type checks smart-cast both values, which is what makes ads reachable; any other
        // activity or application class ends in a reject with a message.
        when (currentActivity) {
            is MainActivity -> {
                val mApp: Application = currentActivity.application
                when (mApp) {
                    is App -> {
                        mApp.ads.init(mApp, currentActivity)
                        Log.i(TAG, "-------- initAds --------")
                        call.resolve()
                    }
                    else -> {
                        call.reject("App is null")
                    }
                }
            }
            else -> {
                call.reject("Activity is null")
            }
        }
    }

    @PluginMethod
    fun showRewardAd(call: PluginCall) {
        // A missing userId falls back to "1", so showRewardAd always receives a non-null id.
        val userId = call.getString("userId") ?: "1"
        val currentActivity = activity
        when (currentActivity) {
            is MainActivity -> {
                val mApp: Application = currentActivity.application
                when (mApp) {
                    is App -> {
                        val status: Boolean = mApp.ads.showRewardAd(currentActivity, userId)
                        Log.i(TAG, "showRewardAd: $status, userId: $userId")
                        val ret = JSObject()
                        ret.put("status", status)
                        // The call resolves even when status is false, so the caller must read
                        // status to learn the outcome.
                        call.resolve(ret)
                    }
                    else -> {
                        call.reject("App is null")
                    }
                }
            }
            else -> {
                call.reject("Activity is null")
            }
        }
    }

    @PluginMethod
    fun exitApp(call: PluginCall) {
        ActivityCompat.finishAffinity(activity)
        // The process ends right after the activities close, so this call is never resolved or
        // rejected.
        exitProcess(0)
    }

    @PluginMethod
    fun isFirstLaunch(call: PluginCall) {
        val ret = JSObject()
        val isFirstLaunch = Pref.isFirstLaunch(activity)
        ret.put("isFirstLaunch", isFirstLaunch)
        call.resolve(ret)
    }

    @PluginMethod
    fun setFirstLaunch(call: PluginCall) {
        val isFirstLaunch = call.getBoolean("value")
        val ret = JSObject()
        // A missing or non-boolean "value" stores nothing and reports status false rather than
        // rejecting.
        if (isFirstLaunch != null) {
            Pref.setFirstLaunch(activity, isFirstLaunch)
            ret.put("status", true)
        } else {
            ret.put("status", false)
        }
        call.resolve(ret)
    }

    @PluginMethod
    fun echo(call: PluginCall) {
        val value = call.getString("value") ?: ""
        val ret = JSObject()
        ret.put("value", value)
        call.resolve(ret)
    }
}
