/*
 * Application class that holds the single Ads instance, which BridgePlugin reaches through
 * MainActivity's application, and installs MultiDex when the base context is attached.
 * getAppLocation returns the newest last-known fix across enabled providers, or null without
 * location permission.
 */
package com.pelrato.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.multidex.MultiDex

/**
 * Log tag shared by App, Ads and BridgePlugin.
 */
const val TAG = "DevLog"

class App : Application() {

    var ads: Ads = Ads()

    override fun onCreate() {
        Log.i(TAG, "-------- App onCreate --------")
        super.onCreate()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs as soon as the base context is attached, before onCreate.
        MultiDex.install(this)
    }

    @SuppressLint("MissingPermission")
    private fun getAppLocation(): Location? {
        var bestLocation: Location? = null
        try {
            // Check if permission is granted
            if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null
            }

            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providerList = locationManager.getProviders(true)

            for (provider in providerList) {
                val l = locationManager.getLastKnownLocation(provider)
                // A provider's fix is skipped when it is null or, once a best exists, when either
                // timestamp is not positive or it is not newer; times 300 then 500 end at 500,
                // times 500 then 300 keep 500.
                if (l == null || (bestLocation != null && (l.time <= 0 || bestLocation.time <= 0 || l.time <= bestLocation.time))) {
                    continue
                }
                bestLocation = l
            }
        } catch (e: Exception) {
            // The error is printed and the best fix found before it is returned.
            e.printStackTrace()
        }
        return bestLocation
    }

}
