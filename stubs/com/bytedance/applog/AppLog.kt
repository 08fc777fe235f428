// Stand-in for the ByteDance AppLog analytics SDK (a service, not served): it logs what it is given
// and answers its observers with IDs kept in SharedPreferences, its listener with the intent's link.
package com.bytedance.applog

import android.app.Activity
import android.content.Context
import android.util.Log
import com.bytedance.applog.alink.IALinkListener
import org.json.JSONObject
import java.util.UUID

object AppLog {
    private const val TAG = "AppLog"
    private var encryptAndCompress = false
    private var listener: IALinkListener? = null
    private val observers = mutableListOf<IDataObserver>()
    private val header = JSONObject()

    @JvmStatic
    fun setEncryptAndCompress(enable: Boolean) {
        encryptAndCompress = enable
    }

    @JvmStatic
    fun setALinkListener(listener: IALinkListener) {
        this.listener = listener
    }

    @JvmStatic
    fun addDataObserver(observer: IDataObserver) {
        observers += observer
    }

    @JvmStatic
    fun setHeaderInfo(key: String, value: Any?) {
        header.put(key, value)
    }

    @JvmStatic
    fun onEventV3(event: String, params: JSONObject? = null) {
        // The event is only logged here, with the header set so far; the AppLog SDK instead queues
        // it for upload to its analytics service.
        Log.i(TAG, "onEventV3: $event, params: $params, header: $header")
    }

    @JvmStatic
    fun init(context: Context, config: InitConfig, activity: Activity) {
        Log.i(TAG, "init: $config, encryptAndCompress=$encryptAndCompress")
        val prefs = context.getSharedPreferences("applog_ids", Context.MODE_PRIVATE)
        val firstLaunch = !prefs.contains("device_id")
        val editor = prefs.edit()
        // Each ID is a random UUID stored on first launch and reused afterwards; the SDK instead
        // gets its IDs from its service.
        val (did, iid, ssid) = listOf("device_id", "install_id", "ssid").map { key ->
            prefs.getString(key, null) ?: UUID.randomUUID().toString().also { editor.putString(key, it) }
        }
        editor.apply()
        observers.forEach { it.onIdLoaded(did, iid, ssid) }

        val link = activity.intent?.data
        val params = link?.queryParameterNames?.associateWith { link.getQueryParameter(it).orEmpty() }?.toMutableMap()
        params?.let { listener?.onALinkData(it, null) }
        if (config.deferredALink && firstLaunch) {
            if (params != null) {
                listener?.onAttributionData(params, null)
            } else {
                listener?.onAttributionFailedCallback(IllegalStateException("no deferred link found"))
            }
        }
    }
}

data class InitConfig(
    val appId: String,
    val channel: String,
    var uriConfig: Int = 0,
    var isLogEnable: Boolean = false,
    var autoStart: Boolean = false,
    var isAutoTrackEnabled: Boolean = true,
    var deferredALink: Boolean = false,
) {
    fun enableDeferredALink() {
        deferredALink = true
    }
}

interface IDataObserver {
    fun onIdLoaded(did: String, iid: String, ssid: String)
    fun onRemoteIdGet(
        didChanged: Boolean, oldDid: String?, newDid: String,
        oldIid: String, newIid: String, oldSsid: String, newSsid: String
    )
    fun onRemoteConfigGet(configChanged: Boolean, config: JSONObject?)
    fun onAbVidsChange(vidsRemote: String, vidsDecisionBy: String)
    fun onRemoteAbConfigGet(abTestConfigChanged: Boolean, abTestConfig: JSONObject)
}
