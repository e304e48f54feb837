/*
 * Answers native method calls arriving on the engine channel, mostly using the attached
 * HostActivity as context. Engine attach creates the channel, registers this object as its handler
 * and handles the companion's pendingValue once. Activity attach stores the activity, so handlers
 * that read activity before that throw. Most branches reply at once, often with empty or false
 * fallbacks on errors. Integrity-token and install-referrer calls reply later from their
 * listeners.
 */
package app.plugin.bridge

import analytics.EventLogger

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import apk.ApkPayloadReader

import attach.ActivityAwarePlugin
import attach.ActivityBinding

import channels.ApkChannel

import com.android.installreferrer.api.InstallReferrerClient
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.shanlian.pro.SignatureUtils

import common.FunctionListenerAdapter
import common.SharedComponent

import device.DeviceIdProvider

import embedding.ActivityBindingImpl

import engine.EngineBinding
import engine.EnginePlugin

import executors.MainThreadExecutor

import host.HostActivity

import integrity.IntegrityManagerHolder
import integrity.IntegrityTokenClient
import integrity.TokenRequest

import methodcall.CallResult
import methodcall.InvocationChannel
import methodcall.InvocationHandler
import methodcall.MethodInvocation

import provider.LazyValue

import relay.PendingValueHandler

import tasks.TaskThreads

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Currency
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject

class DeviceBridgePlugin :
    EnginePlugin,
    InvocationHandler,
    ActivityAwarePlugin {

    /**
     * Set in onAttachedToActivity; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var activity: HostActivity
    /**
     * Each getInstallReferrerInfo call replaces this with a new client.
     */
    var referrerClient: InstallReferrerClient? = null


    override fun onAttachedToActivity(activityPluginBinding: ActivityBinding) {
        // Both casts assume the concrete binding and host activity types; any other type throws.
        val bindingImpl = activityPluginBinding as ActivityBindingImpl
        val hostActivity = bindingImpl.activity as HostActivity
        this.activity = hostActivity
    }

    override fun onAttachedToEngine(binding: EngineBinding) {
        val methodChannel = InvocationChannel(binding.messenger, "ShanLian")
        channel = methodChannel
        methodChannel.setHandler(this)
        // isNullOrEmpty skips null and empty strings alike. Only a non-empty value is handled and
        // then cleared.
        if (!pendingValue.isNullOrEmpty()) {
            PendingValueHandler.handle(pendingValue!!)
            pendingValue = null //防止下次再进来用到
        }
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: EngineBinding) {
    }

    override fun onMethodCall(call: MethodInvocation, result: CallResult) {
        val method = call.method
        // A call without a method name is answered as not implemented, like unknown names.
        if (method == null) {
            result.notImplemented()
            return
        }
        // Only the getChannel branch fills this.
        var channelInfo: ApkChannel? = null

        when (method) {

            "getWorkingDir" -> {
                val hostActivity = this.activity
                val externalFilesDir: File? = hostActivity.getExternalFilesDir(null)
                // getExternalFilesDir returns null when shared storage is unavailable, so the
                // caller gets an error instead of a path.
                if (externalFilesDir == null) {
                    result.error("unavailable", "No external files directory", null)
                    return
                }
                if (!externalFilesDir.exists()) {
                    externalFilesDir.mkdirs()
                }

                val dstFile = File(externalFilesDir, "ruleset")

                // The ruleset asset is copied before replying, so the returned parent path already
                // contains the ruleset entry.
                AssetCopier.copy(hostActivity, "ruleset", dstFile)
                val path = externalFilesDir.absolutePath
                result.success(path)
            }

            "ignoringBatteryOptimizations" -> {
                val hostActivity = this.activity
                val packageUri = Uri.parse("package:com.shanlian.pro")
                val goSettingIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
                hostActivity.startActivity(goSettingIntent)
                // Replies true as soon as the settings screen is started, whatever the user then
                // chooses.
                result.success(true)
            }

            "getDeviceId" -> {
                var udid: String? = null
                var resolved = false
                // The outer check skips the lock when an id is cached, and the inner check repeats
                // it under the class lock. resolved marks that this call produced udid itself;
                // otherwise the cached value is read after the block.
                if (DeviceIdProvider.cachedId == null) {
                    synchronized(DeviceIdProvider::class.java) {
                        if (DeviceIdProvider.cachedId == null) {
                            // A value saved in preferences under KEY_UDID takes priority and is
                            // cached for later calls.
                            val stored = SPUtils.getInstance().sp.getString("KEY_UDID", null)
                            if (stored != null) {
                                DeviceIdProvider.cachedId = stored
                                udid = DeviceIdProvider.cachedId
                            } else {
                                var built = false
                                try {
                                    var androidId = Settings.Secure.getString(Utils.getApp().contentResolver, "android_id")
                                    // This value is shared by many devices, so it is not used as an id
                                    if ("9774d56d682e549c" == androidId || androidId == null) {
                                        androidId = ""
                                    }
                                    if (!TextUtils.isEmpty(androidId)) {
                                        udid = DeviceIdProvider.buildId("2", androidId)
                                        built = true
                                    }
                                } catch (e: Exception) {
                                }
                                // Falls back to prefix "9" with an empty value when android_id was
                                // unusable or reading it threw.
                                if (!built) {
                                    udid = DeviceIdProvider.buildId("9", "")
                                }
                            }
                            resolved = true
                        }
                    }
                }
                if (!resolved) {
                    udid = DeviceIdProvider.cachedId
                }
                try {
                    val hostActivity = this.activity
                    val externalFilesDir = hostActivity.getExternalFilesDir(null)
                    externalFilesDir?.mkdirs()
                    val file = File(externalFilesDir, "deviceId.txt")
                    // A missing or empty file (length 0) gets the id written once and made
                    // read-only. A non-empty file overrides the computed id, so the first id
                    // written keeps being the reply.
                    if (file.length().toInt() == 0) {
                        val bytes = udid!!.toByteArray(Charsets.UTF_8)
                        FileOutputStream(file).use { fileWriter -> fileWriter.write(bytes) }
                        file.setReadable(true)
                        file.setWritable(false)
                        file.setExecutable(false)
                    } else {
                        udid =
                            file.readText(Charsets.UTF_8)
                    }
                } catch (e: IOException) {
                    // On an IOException the reply falls back to the id computed above.
                    e.printStackTrace()
                }
                result.success(udid)
            }

            "getIntegrityToken" -> {
                try {
                    val hostActivity = this.activity
                    // The shared holder is created once under the class lock. It uses the
                    // application context when present, else the activity.
                    val holder = synchronized(IntegrityManagerHolder::class.java) {
                        if (IntegrityManagerHolder.instance == null) {
                            val applicationContext = hostActivity.applicationContext
                            val context = applicationContext ?: hostActivity
                            IntegrityManagerHolder.instance = SharedComponent(context, 19)
                        }
                        IntegrityManagerHolder.instance
                    }
                    val integrityClient =
                        (holder.delegate as LazyValue).get() as IntegrityTokenClient

                    val tokenRef = Ref.ObjectRef<Any?>()
                    // Both required request properties are set, so this check never fails
                    val setProperties = (1 or 2).toByte()
                    if (setProperties.toInt() != 3) {
                        val builder = StringBuilder()
                        if ((setProperties.toInt() and 1) == 0) {
                            builder.append(" cloudProjectNumber")
                        }
                        if ((setProperties.toInt() and 2) == 0) {
                            builder.append(" webViewRequestMode")
                        }
                        throw IllegalStateException("Missing required properties:" + builder.toString())
                    }
                    // The task's listeners run on the main-thread executor, and the success
                    // callback or failure listener sends the reply later. This branch does not
                    // reply itself on the normal path.
                    val task = integrityClient.prepareToken(TokenRequest())
                    val successCallback = IntegrityTokenSuccess(tokenRef, 0, result)
                    val successListener = FunctionListenerAdapter(1, successCallback)
                    val mainThread: MainThreadExecutor = TaskThreads.mainThread
                    task.addSuccessListener(mainThread, successListener)
                    task.addFailureListener(mainThread, ResultFailureListener(result, 0))
                } catch (e: Exception) {
                    Log.i("getIntegrityToken", "getIntegrityToken fail3:$e")
                    result.success("")
                }
            }


            "getChannel" -> {
                val hostActivity = this.activity
                // sourceDir is the installed APK path; any Throwable while reading it is treated
                // as absent.
                val sourceDir = try {
                    hostActivity.applicationInfo?.sourceDir
                } catch (e: Throwable) {
                    null
                }
                val apkPath: String? =
                    if (TextUtils.isEmpty(sourceDir)) null else sourceDir
                if (apkPath != null) {
                    try {
                        // Every value in the payload is read with getString and kept as text. The
                        // channel key is then split off from the rest. For example,
                        // {"channel":"a","adinfo":"x"} gives channel a with extras {adinfo=x}.
                        val read = ApkPayloadReader.readPayload(File(apkPath))
                        if (read != null) {
                            val json = JSONObject(read)

                            val keys = json.keys()
                            val map = HashMap<String, String>()
                            for (next in keys) {
                                map[next.toString()] = json.getString(next)
                            }
                            val channelName: String? =
                                map.remove("channel")
                            channelInfo = ApkChannel(channelName, map)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // The reply is always a map. It is empty when nothing was read, otherwise it holds
                // channel and adinfo, each when present.
                val linkedHashMap = LinkedHashMap<String, Any>()
                if (channelInfo != null) {
                    val channelValue = channelInfo.channel
                    if (channelValue != null) {
                        linkedHashMap["channel"] = channelValue
                    }
                    // Casts extras to HashMap, which holds for the ApkChannel built above.
                    val adInfo = (channelInfo.extras as HashMap<*, *>)["adinfo"]
                    if (adInfo != null) {
                        linkedHashMap["adinfo"] = adInfo
                    }
                }
                result.success(linkedHashMap)
            }

            "logFacebookEvent" -> {
                val args = call.arguments
                // Arguments must be a map whose name is a String; otherwise the casts throw.
                val eventMap = args as Map<*, *>
                val nameValue = eventMap["name"]
                val eventName = nameValue as String
                // Parameters are optional; without them the event is logged with null parameters.
                if (eventMap["parameters"] != null) {
                    val parametersValue = eventMap["parameters"]
                    val parameters = parametersValue as Map<*, *>
                    EventLogger.logEvent(eventName, parameters)
                    return
                }
                EventLogger.logEvent(eventName, null)
            }

            "getCurrency" -> {
                val defaultLocale = Locale.getDefault()
                // Currency.getInstance throws IllegalArgumentException when the default locale has
                // no supported country.
                val currency = Currency.getInstance(defaultLocale)
                result.success(currency.currencyCode)
            }

            "isiPad" -> {
                try {
                    val hostActivity = this.activity
                    val config = hostActivity.applicationContext.resources.configuration
                    result.success(
                        (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                    )
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "getFlavor" -> {
                // Always the same fixed flavor string.
                result.success("official")
            }

            "getNativeSignature" -> {
                try {
                    val signature = SignatureUtils.getSignature(activity.applicationContext)
                    result.success(signature)
                } catch (e: Exception) {
                    result.success("")
                }
            }

            "getInstallReferrerInfo" -> {
                try {
                    val hostActivity = this.activity
                    val build =
                        InstallReferrerClient.newBuilder(hostActivity).build()
                    this.referrerClient = build
                    // The listener receives result and answers once the connection reports back.
                    // An exception while building or connecting replies an empty string at once.
                    build.startConnection(InstallReferrerListener(this, 1, result))
                } catch (e: Exception) {
                    result.success("")
                }
            }

            else -> result.notImplemented()
        }
    }


    override fun onReattachedToActivityForConfigChanges(binding: ActivityBinding) {
    }

    companion object {
        /**
         * Shared by all instances; each engine attach replaces it with its own channel.
         */
        var channel: InvocationChannel? = null
        /**
         * Held in the companion until the next engine attach handles and clears it.
         */
        var pendingValue: String? = null
    }

}
