/*
 * Runs MainActivity under Robolectric and drives the Bridge plugin the way the page would: each
 * test posts a JSON message to the androidBridge JavaScript interface, idles the plugin thread and
 * then the main looper, and reads the scripts the WebView was asked to evaluate. One shadow
 * collects every evaluated script into the shared scripts list, and the other supplies a
 * ServiceWorkerController. The list is cleared after startup and after each call, so each call's
 * result holds only its own scripts. App state is checked through Pref, the SDK's shared ad object
 * and reflection on private fields.
 */
package com.pelrato.app

import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.WindMillConsentStatus
import com.windmill.sdk.WindMillUserAgeStatus
import com.windmill.sdk.reward.WMRewardAd
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The app as Android starts it, with the page's calls sent to Capacitor's androidBridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeTest.RecordingWebView::class, BridgeTest.NoServiceWorkers::class])
class BridgeTest {

    /** Host part: Robolectric's WebView keeps only the last script; this one keeps them all. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Appends to the shared list and never invokes the callback, so every script from one
            // call is kept in order.
            scripts += script
        }
    }

    /** Host part: Robolectric has no WebView provider behind ServiceWorkerController. */
    @Implements(ServiceWorkerController::class)
    class NoServiceWorkers {
        companion object {
            @JvmStatic @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = TODO()
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
        }
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the shadow instances itself, so the
         * tests cannot reach them directly.
         */
        val scripts = mutableListOf<String>()
    }

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Robolectric reports no current WebView package unless one is set, so this must run
        // before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "140" })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops the scripts evaluated during startup.
        scripts.clear()
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
     */
    private fun field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** The looper of Capacitor's plugin thread. */
    private fun plugins() = (field(activity.bridge, "taskHandler") as Handler).looper

    /** Sends one call as the page does. */
    private fun send(method: String, options: String = "{}") {
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        // The callbackId is always "1" and the plugin is always Bridge; options is inserted as raw
        // JSON, so it must already be a valid object.
        handler.postMessage("""{"callbackId":"1","pluginId":"Bridge","methodName":"$method","options":$options,"type":"message"}""")
    }

    /** Sends one call and runs it; returns the scripts that came back. */
    private fun call(method: String, options: String = "{}"): List<String> {
        send(method, options)
        // The plugin thread runs the call first; idling the main looper afterwards runs anything
        // that call posted there.
        shadowOf(plugins()).idle()
        shadowOf(Looper.getMainLooper()).idle()
        // Returns a copy before clearing, so the next call starts from an empty list.
        return scripts.toList().also { scripts.clear() }
    }

    /** The answer is the last script: window.Capacitor.fromNative({..., "data":json}). */
    private fun assertAnswer(json: String, scripts: List<String>) =
        assertTrue(scripts.toString(), scripts.last().contains("\"data\":$json"))

    private fun rewardAd() = field((activity.application as App).ads, "rewardVideoAd") as WMRewardAd

    @Test
    fun start_bridgeHasPlugin() {
        assertTrue(activity.application is App)
        assertEquals("Bridge", activity.bridge.getPlugin("Bridge").id)
    }

    @Test
    fun echo() {
        assertAnswer("""{"value":"hi"}""", call("echo", """{"value":"hi"}"""))
        assertAnswer("""{"value":""}""", call("echo"))
    }

    @Test
    fun isFirstLaunch() {
        assertAnswer("""{"isFirstLaunch":true}""", call("isFirstLaunch"))
        Pref.setFirstLaunch(activity, false)
        assertAnswer("""{"isFirstLaunch":false}""", call("isFirstLaunch"))
    }

    @Test
    fun setFirstLaunch() {
        // Without a value or with a string, the answer is status false and the flag stays true;
        // only a boolean is stored.
        assertAnswer("""{"status":false}""", call("setFirstLaunch"))
        assertAnswer("""{"status":false}""", call("setFirstLaunch", """{"value":"no"}"""))
        assertTrue(Pref.isFirstLaunch(activity))
        assertAnswer("""{"status":true}""", call("setFirstLaunch", """{"value":false}"""))
        assertEquals(false, Pref.isFirstLaunch(activity))
    }

    @Test
    fun exitApp() {
        var status: Int? = null
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            // Throwing here stops System.exit from ending the test JVM, while the empty
            // checkPermission lets every other check pass, including the later reset to null.
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit $code")
            }
        })
        try {
            send("exitApp")
            // Waits at most 10 seconds for the plugin thread to end.
            plugins().thread.join(10000)
        } finally {
            System.setSecurityManager(null)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, status)
        // An exiting call sends no answer script, yet it still finishes the activity.
        assertEquals(listOf<String>(), scripts)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun initAds() {
        Pref.setUserId(activity, "7")
        assertTrue(call("initAds").single().contains("\"methodName\":\"initAds\",\"success\":true"))
        val sdk = WindMillAd.sharedAds()
        assertEquals(listOf(false, 18, true, true), listOf(sdk.debugEnabled, sdk.age, sdk.adultUser, sdk.personalizedAds))
        assertEquals(WindMillUserAgeStatus.WindAgeRestrictedStatusNO, sdk.ageRestricted)
        assertEquals(WindMillConsentStatus.ACCEPT, sdk.consent)
        assertEquals("YOUR_APP_ID", sdk.appId)
        assertEquals("7", rewardAd().request.userId)
        assertTrue(rewardAd().isReady)

        // The test expects 700000 to raise adUnfilledEvent and 500 to raise adLoadErrEvent.
        sdk.nextLoadError = 700000
        assertEquals("window.Capacitor.triggerEvent(\"adUnfilledEvent\", \"window\")", call("initAds")[0])
        sdk.nextLoadError = 500
        assertEquals("window.Capacitor.triggerEvent(\"adLoadErrEvent\", \"window\")", call("initAds")[0])
    }

    @Test
    fun showRewardAd() {
        // No ad has been loaded yet, so the answer is false, but the userId option is still saved
        // and later used by initAds.
        assertAnswer("""{"status":false}""", call("showRewardAd", """{"userId":"42"}"""))
        assertEquals("42", Pref.getUserId(activity))
        call("initAds")
        assertEquals("42", rewardAd().request.userId)

        val shown = call("showRewardAd")
        assertEquals("window.Capacitor.triggerEvent(\"adRewardedEvent\", \"window\")", shown[0])
        assertAnswer("""{"status":true}""", shown)
        // After a reward, both the ad request and the stored preference hold "1".
        assertEquals("1", rewardAd().request.userId)
        assertEquals("1", Pref.getUserId(activity))

        // A second show without reloading answers false.
        assertAnswer("""{"status":false}""", call("showRewardAd"))
        WindMillAd.sharedAds().nextShowClosedEarly = true
        val closed = call("showRewardAd")
        // An ad closed early sends only the answer, with no rewarded event, and it still reports
        // status true.
        assertEquals(1, closed.size)
        assertAnswer("""{"status":true}""", closed)
    }
}
