/*
 * Starts the app's activity and adds the device bridge plugin to the engine's plugin list.
 */
package com.sanlian.shanlian

import android.os.Bundle
import app.bridge.ProxyHandler
import app.plugin.bridge.DeviceBridgePlugin
import com.blankj.utilcode.util.Utils
import engine.EnginePlugin
import host.HostActivity

/**
 * The launcher. The splash theme is swapped for the post-splash theme before the engine starts, and
 * the launch intent's data is left for the plugin to hand to the Dart side.
 */
class MainActivity : HostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the theme is in place when the base class sets up its
        // views and engine.
        ProxyHandler(this as Any).applySplashTheme()
        Utils.init(application)
        // Null when the launch intent has no data; the value waits in the plugin's static field
        // until it is sent.
        DeviceBridgePlugin.pendingValue = intent?.dataString
        super.onCreate(savedInstanceState)
    }

    override fun configureEngine(plugins: MutableList<EnginePlugin>) {
        plugins.add(DeviceBridgePlugin())
    }
}
