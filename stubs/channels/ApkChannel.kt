// Stand-in for a channel-payload library: the channel read from an APK and its other entries.
package channels

class ApkChannel(val channel: String?, val extras: Map<String, String>)
