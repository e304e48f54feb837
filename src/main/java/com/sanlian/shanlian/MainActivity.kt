package com.sanlian.shanlian

import android.os.Bundle
import app.bridge.ProxyHandler
import app.plugin.bridge.DeviceBridgePlugin
import com.google.android.gms.internal.auth.h
import engine.EnginePlugin
import host.HostActivity

/**
 * The launcher. The splash theme is swapped for the post-splash theme before the engine starts, and
 * the launch intent's data is left for the plugin to hand to the Dart side.
 */
class MainActivity : HostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ProxyHandler(this as Any).applySplashTheme()
        h.context = applicationContext
        DeviceBridgePlugin.pendingValue = intent?.dataString
        super.onCreate(savedInstanceState)
    }

    override fun configureEngine(plugins: MutableList<EnginePlugin>) {
        plugins.add(DeviceBridgePlugin())
    }
}
