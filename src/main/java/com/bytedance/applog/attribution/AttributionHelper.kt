/*
 * Registers an AppLog data observer that wraps device_id, install_id and ssid in a JSON object
 * under "request" once AppLog has loaded them. It then hands that object to an AttributionSender,
 * which posts it on its own single worker thread. The observer's other callbacks do nothing.
 */
package com.bytedance.applog.attribution

import com.bytedance.applog.AppLog
import com.bytedance.applog.IDataObserver
import com.bytedance.plugin.attribution.AttributionSender
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Hands the IDs that AppLog loads to the attribution sender.
 */
object AttributionHelper {

    @JvmStatic
    fun init() {
        // Each init call makes a new sender and adds a new observer, so calling init twice makes
        // both observers send the same IDs. One sender's failure count is shared by every
        // onIdLoaded its observer gets.
        val sender = AttributionSender(Executors.newSingleThreadExecutor())
        AppLog.addDataObserver(object : IDataObserver {
            override fun onIdLoaded(did: String, iid: String, ssid: String) {
                val request = JSONObject().put("device_id", did).put("install_id", iid).put("ssid", ssid)
                sender.send(JSONObject().put("request", request))
            }

            override fun onRemoteIdGet(
                didChanged: Boolean, oldDid: String?, newDid: String,
                oldIid: String, newIid: String, oldSsid: String, newSsid: String
            ) {
            }

            override fun onRemoteConfigGet(configChanged: Boolean, config: JSONObject?) {
            }

            override fun onAbVidsChange(vidsRemote: String, vidsDecisionBy: String) {
            }

            override fun onRemoteAbConfigGet(abTestConfigChanged: Boolean, abTestConfig: JSONObject) {
            }
        })
    }
}
