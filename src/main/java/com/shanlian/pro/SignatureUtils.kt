/*
 * Fingerprints the app's signing certificate, read through the package manager's legacy signature
 * list.
 */
package com.shanlian.pro

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object SignatureUtils {
    /** The SHA-256 of the app's first signing certificate, as lower-case hex; "" when it has none. */
    @Suppress("DEPRECATION")
    fun getSignature(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val signature = info.signatures?.firstOrNull() ?: return ""
        // Each digest byte becomes two hex digits, so 0xab gives "ab" and a 32-byte digest gives
        // 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
