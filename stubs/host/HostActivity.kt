// Stand-in for the Flutter engine's activity: starts the engine messenger and attaches the plugins.
package host

import android.app.Activity
import android.os.Bundle
import app.bridge.ProxyHandler
import attach.ActivityAwarePlugin
import embedding.ActivityBindingImpl
import engine.EngineBinding
import engine.EnginePlugin
import engine.MessengerDelegate

open class HostActivity : Activity() {
    lateinit var engineBinding: EngineBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engineBinding = EngineBinding(ProxyHandler(MessengerDelegate()))
        val plugins = ArrayList<EnginePlugin>()
        configureEngine(plugins)
        plugins.forEach { it.onAttachedToEngine(engineBinding) }
        plugins.filterIsInstance<ActivityAwarePlugin>().forEach { it.onAttachedToActivity(ActivityBindingImpl(this)) }
    }

    /** Subclasses register their plugins here. */
    open fun configureEngine(plugins: MutableList<EnginePlugin>) {}
}
