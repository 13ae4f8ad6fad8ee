/*
 * Registers BridgePlugin before super.onCreate, so the Capacitor bridge it starts includes that
 * plugin.
 */
package com.pelrato.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(BridgePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
