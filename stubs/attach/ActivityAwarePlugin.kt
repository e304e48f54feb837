// Stand-in for the Flutter engine's activity-aware plugin interface.
package attach

interface ActivityBinding

interface ActivityAwarePlugin {
    fun onAttachedToActivity(activityPluginBinding: ActivityBinding)
    fun onDetachedFromActivity()
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityBinding)
}
