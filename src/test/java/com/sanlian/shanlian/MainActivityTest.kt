/*
 * End-to-end Robolectric tests of the activity's method channel. Each test launches the activity,
 * sends calls as the Dart side would, and checks decoded replies and side effects: the pending
 * launch value, copied assets, settings intents, device ids, signing-block channel info, event
 * logs, currency, screen size, signature digest, integrity token and install referrer.
 */
package com.sanlian.shanlian

import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import app.plugin.bridge.DeviceBridgePlugin
import app.plugin.bridge.ResultFailureListener
import channel.IncomingCall
import com.android.installreferrer.api.InstallReferrerClient
import device.DeviceIdProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import methodcall.InvocationChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tasks.PendingTaskImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The device id is cached in a static, so it is cleared before each launch to keep tests
        // independent.
        DeviceIdProvider.cachedId = null
        activity = launch()
    }

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun startsWithPostSplashThemeAndAnswersOnChannel() {
        // After launch the activity must be off the splash theme, and an unknown method decodes to
        // null.
        assertEquals(0x7f140001, activity.themeResId)
        assertEquals(listOf("official"), activity.callDart("getFlavor"))
        assertNull(activity.callDart("noSuchMethod"))
    }

    @Test
    fun pendingValueIsSentToDartOnce() {
        // A view intent's data becomes the pending value, which must be sent once on the channel
        // and then cleared.
        activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("shanlian://invite?code=42")))
        // The first part is the channel name and the second is the encoded call.
        val sent = activity.messengerDelegate().sentToDart.single()
        val call = InvocationChannel.decode(sent.second) as IncomingCall
        assertEquals(listOf("ShanLian", "pendingValue", "shanlian://invite?code=42"), listOf(sent.first, call.method, call.arguments))
        assertNull(DeviceBridgePlugin.pendingValue)
    }

    @Test
    fun getWorkingDirCopiesRuleset() {
        val dir = (activity.callDart("getWorkingDir") as List<*>)[0] as String
        // The reply is a directory path, and the bundled ruleset must have been copied under it.
        assertTrue(File(dir, "ruleset/direct.json").readText().contains("domain_suffix"))
    }

    @Test
    fun ignoringBatteryOptimizationsStartsSettings() {
        // The call replies true and starts the settings screen for this package.
        assertEquals(listOf(true), activity.callDart("ignoringBatteryOptimizations"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:com.shanlian.pro", started.dataString)
    }

    @Test
    fun getDeviceIdFromAndroidIdThenFromFile() {
        Settings.Secure.putString(activity.contentResolver, "android_id", "abc")
        // "2", then the name-based UUID of the android id without dashes: 33 characters in all.
        val expected = "2" + UUID.nameUUIDFromBytes("abc".toByteArray()).toString().replace("-", "")
        assertEquals(listOf(expected), activity.callDart("getDeviceId"))
        // Changing the static cache leaves the reply unchanged, so the id saved by the first call
        // wins.
        DeviceIdProvider.cachedId = "changed"
        assertEquals(listOf(expected), activity.callDart("getDeviceId"))
    }

    @Test
    fun getDeviceIdWithSharedAndroidIdIsRandom() {
        // For this android id the reply is random: "9" followed by 32 hex digits.
        Settings.Secure.putString(activity.contentResolver, "android_id", "9774d56d682e549c")
        val id = (activity.callDart("getDeviceId") as List<*>)[0] as String
        assertTrue(id, id.matches(Regex("9[0-9a-f]{32}")))
    }

    @Test
    fun getChannelReadsSigningBlock() {
        val apk = File(activity.cacheDir, "app.apk")
        // Only channel and adinfo come back, and the extra key is dropped.
        apk.writeBytes(apkWithPayload("""{"channel":"store","adinfo":"a1","other":"x"}"""))
        activity.applicationInfo.sourceDir = apk.path
        assertEquals(listOf(mapOf("channel" to "store", "adinfo" to "a1")), activity.callDart("getChannel"))
        // Zeroed bytes hold no signing block and a missing file can't be read; both give an empty
        // map.
        apk.writeBytes(ByteArray(64))
        assertEquals(listOf(emptyMap<String, Any>()), activity.callDart("getChannel"))
        activity.applicationInfo.sourceDir = File(activity.cacheDir, "missing.apk").path
        assertEquals(listOf(emptyMap<String, Any>()), activity.callDart("getChannel"))
    }

    /** A signing block holding [payload] under 0x71777777, then an empty central directory. */
    private fun apkWithPayload(payload: String): ByteArray {
        val value = payload.toByteArray()
        // The size counts everything after its own field: an 8-byte pair length, a 4-byte id and
        // the value, then a closing 8-byte size and 16-byte magic. A 10-byte payload gives 12 + 10
        // + 24 = 46.
        val blockSize = 12L + value.size + 24
        // The buffer also holds the block's leading 8-byte size and a 22-byte
        // end-of-central-directory record, all little-endian as ZIP requires.
        val buffer = ByteBuffer.allocate((blockSize + 8 + 22).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        // The pair length counts the id and the value but not its own 8 bytes.
        buffer.putLong(blockSize).putLong(4L + value.size).putInt(0x71777777).put(value)
        // The block closes with its size repeated and the 16-byte magic, just before the point
        // where the central directory starts.
        buffer.putLong(blockSize).put("APK Sig Block 42".toByteArray())
        // The end record's signature, then 12 zero bytes for the disk numbers, entry counts and
        // directory size.
        buffer.putInt(0x06054b50).position(buffer.position() + 12)
        // The directory offset points just past the block, 54 for a 10-byte payload, so the
        // directory is empty, and the comment length stays 0.
        buffer.putInt((blockSize + 8).toInt())
        return buffer.array()
    }

    @Test
    fun logFacebookEventLogsWithoutReply() {
        // logFacebookEvent sends no reply, so both calls decode to null, and missing parameters
        // are logged as {}.
        assertNull(activity.callDart("logFacebookEvent", hashMapOf("name" to "purchase", "parameters" to hashMapOf("value" to 1))))
        assertNull(activity.callDart("logFacebookEvent", hashMapOf("name" to "open")))
        assertEquals(listOf("purchase {value=1}", "open {}"), ShadowLog.getLogsForTag("EventLogger").map { it.msg })
    }

    @Test
    fun getCurrencyOfDefaultLocale() {
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale.JAPAN)
            assertEquals(listOf("JPY"), activity.callDart("getCurrency"))
            // The English locale has no country and hence no currency, so the call replies an
            // error.
            Locale.setDefault(Locale.ENGLISH)
            assertEquals("error", (activity.callDart("getCurrency") as List<*>)[0])
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun isiPadOnLargeScreen() {
        assertEquals(listOf(false), activity.callDart("isiPad"))
        // Only a new launch reads the changed qualifiers.
        RuntimeEnvironment.setQualifiers("xlarge")
        assertEquals(listOf(true), launch().callDart("isiPad"))
    }

    @Test
    fun getNativeSignatureIsCertificateDigest() {
        // With no signatures in the package info, the reply is "".
        assertEquals(listOf(""), activity.callDart("getNativeSignature"))
        // Signature("abcd") parses hex, so the certificate bytes are 0xab and 0xcd, and the reply
        // is their SHA-256 in hex.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo("com.shanlian.pro").signatures =
            arrayOf(Signature("abcd"))
        val digest = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(0xab.toByte(), 0xcd.toByte()))
        assertEquals(listOf(digest.joinToString("") { "%02x".format(it) }), activity.callDart("getNativeSignature"))
    }

    @Test
    fun getIntegrityTokenRepliesToken() {
        val token = (activity.callDart("getIntegrityToken") as List<*>)[0] as String
        // The fake client's token starts with the package name and a colon.
        assertTrue(token, token.startsWith("com.shanlian.pro:"))
        val failed = PendingTaskImpl()
        // A failed token task replies "" through ResultFailureListener, and the executor runs the
        // callback inline.
        assertEquals(listOf(""), replyOf { failed.addFailureListener({ it.run() }, ResultFailureListener(it, 0)); failed.fail(IllegalStateException()) })
    }

    @Test
    fun getInstallReferrerInfoFromStore() {
        // The fake referrer store is keyed by package name; once it is cleared, the reply is "".
        InstallReferrerClient.referrers["com.shanlian.pro"] = "utm_source=test"
        assertEquals(listOf("utm_source=test"), activity.callDart("getInstallReferrerInfo"))
        InstallReferrerClient.referrers.clear()
        assertEquals(listOf(""), activity.callDart("getInstallReferrerInfo"))
    }
}
