// Stand-in for the Play Store's install referrer service: the store's referrers are kept in [referrers].
package com.android.installreferrer.api

import android.content.Context

class ReferrerDetails(val installReferrer: String)

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class InstallReferrerClient private constructor(private val packageName: String) {
    val installReferrer: ReferrerDetails
        get() = ReferrerDetails(referrers.getValue(packageName))

    /** Answers OK when the store holds a referrer for the app, FEATURE_NOT_SUPPORTED otherwise. */
    fun startConnection(listener: InstallReferrerStateListener) =
        listener.onInstallReferrerSetupFinished(if (packageName in referrers) OK else FEATURE_NOT_SUPPORTED)

    /**
     * Does nothing in this stub, unlike the real client, which unbinds from the Play Store
     * service.
     */
    fun endConnection() {}

    class Builder(private val context: Context) {
        fun build() = InstallReferrerClient(context.packageName)
    }

    companion object {
        const val OK = 0
        const val FEATURE_NOT_SUPPORTED = 2

        /** The referrer the store holds for each package. */
        val referrers = HashMap<String, String>()

        fun newBuilder(context: Context) = Builder(context)
    }
}
