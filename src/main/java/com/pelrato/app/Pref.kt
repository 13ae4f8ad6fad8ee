/*
 * Keeps the first-launch flag and the ad user id in private app_config SharedPreferences,
 * defaulting to true and "1" when absent; writes use the KTX edit block, which applies them
 * asynchronously.
 */
package com.pelrato.app

import android.content.Context
import androidx.core.content.edit

object Pref {
    private const val NAME = "app_config"

    private fun sp(context: Context) =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun isFirstLaunch(context: Context): Boolean {
        return sp(context).getBoolean("is_first_launch", true)
    }

    fun setFirstLaunch(context: Context, value: Boolean) {
        sp(context).edit { putBoolean("is_first_launch", value) }
    }

    fun getUserId(context: Context): String {
        return sp(context).getString("userId", "1") ?: "1"
    }

    fun setUserId(context: Context, value: String) {
        sp(context).edit { putString("userId", value) }
    }
}
