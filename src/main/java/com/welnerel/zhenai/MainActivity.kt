/*
 * Bridges a Flutter UI to the AppLog and BDConvert SDKs. Dart calls initSdk, getAndroidId and
 * onEvent over one method channel, and listens on two event channels for deep-link and attribution
 * results and for device ID loading. The sink fields are set only while Dart is listening, and the
 * listeners that initAppLog registers write to them on the UI thread, so callbacks that fire
 * before Dart subscribes are dropped. initAppLog is where AppLog is configured and started, and
 * onEvent calls AppLog without checking that it ran.
 */
package com.welnerel.zhenai

import android.provider.Settings
import android.util.Log
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.applog.AppLog
import com.bytedance.applog.IDataObserver
import com.bytedance.applog.InitConfig
import com.bytedance.applog.alink.IALinkListener
import com.bytedance.applog.attribution.AttributionHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject

class MainActivity: FlutterActivity() {

    // 定义 channel 名称
    private val applogMethodChannel = "com.bytedance.applog.channel"
    /**
     * Both event channel names must equal the strings the Dart side listens on.
     */
    private val applogALinkEvent = "com.bytedance.applog.channel/a_link"
    private val applogDataObsEvent = "com.bytedance.applog.channel/data_obs"
    /**
     * Set by onListen and cleared by onCancel; while null, the safe calls in the listeners drop
     * events without error.
     */
    private var aLinkSink: EventChannel.EventSink? = null
    private var dataObsSink: EventChannel.EventSink? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Arguments are cast without checks, so a non-map argument to initSdk or onEvent throws
        // here before any reply is sent.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, applogMethodChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                // 传递初始化applog SDK
                "initSdk" -> {
                    initAppLog(call.arguments as Map<*, *>)
                    result.success("init done")
                }

                // 获取安卓 Id
                "getAndroidId" -> {
                    result.success(getAndroidId())
                }

                // 上报事件以及参数
                "onEvent" -> {
                    onEvent(call.arguments as Map<*, *>)
                    // Replies null even when onEvent caught a JSONException, so Dart cannot tell
                    // that the event was dropped.
                    result.success(null)
                }

                else -> {
                    result.notImplemented()
                }
            }

        }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, applogALinkEvent).setStreamHandler(
            object: EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    aLinkSink = events
                }

                override fun onCancel(arguments: Any?) {
                    aLinkSink = null
                }
            }
        )

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, applogDataObsEvent).setStreamHandler(
            object: EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    dataObsSink = events
                }

                override fun onCancel(arguments: Any?) {
                    dataObsSink = null
                }
            }
        )
    }

    private fun initAppLog(args: Map<*, *>) {
        // Every key must be present with exactly this type; a missing key, or a number passed for
        // appId, makes the cast throw before any SDK call.
        val appId = args["appId"] as String
        val channel = args["channel"] as String
        val encrypt = args["encrypt"] as Boolean
        val log = args["log"] as Boolean

        Log.i("Main-TAG", "initAppLog: $appId, $channel, $encrypt, $log")

        val config = InitConfig(appId, channel)
        config.uriConfig = 0
        // Encryption is set on AppLog directly rather than on config, and before init is called.
        AppLog.setEncryptAndCompress(encrypt)
        config.isLogEnable = log

        // The listener and the observer are both registered before AppLog.init is called below.
        AppLog.setALinkListener(object : IALinkListener {
            override fun onALinkData(routingInfo: MutableMap<String, String>?, exception: Exception?) {
                Log.i("Main-TAG", "onALinkData: $routingInfo")
                // The sink is used only from the UI thread, as Flutter channels require, since
                // this callback may arrive on another thread.
                runOnUiThread {
                    // Deep-link and attribution results share the a_link stream, and Dart tells
                    // them apart by the type field.
                    aLinkSink?.success(
                        mapOf(
                            "success" to true,
                            "type" to "onALinkData",
                            "data" to routingInfo
                        )
                    )
                }
            }

            override fun onAttributionData(routingInfo: MutableMap<String, String>?, exception: Exception?) {
                Log.i("Main-TAG", "onAttributionData: $routingInfo")
                runOnUiThread {
                    aLinkSink?.success(
                        mapOf(
                            "success" to true,
                            "type" to "onAttributionData",
                            "data" to routingInfo
                        )
                    )
                }
            }

            override fun onAttributionFailedCallback(exception: Exception?) {
                Log.i("Main-TAG", "onAttributionFailedCallback: $exception")
                runOnUiThread {
                    // The failure event has no type field, only success false and the exception
                    // message, which is null when exception is null.
                    aLinkSink?.success(
                        mapOf(
                            "success" to false,
                            "message" to exception?.message
                        )
                    )
                }
            }
        })

        // Of these callbacks only onIdLoaded reaches Dart; remote ID changes are only logged and
        // the rest do nothing.
        AppLog.addDataObserver(object: IDataObserver {
            override fun onIdLoaded(did: String, iid: String, ssid: String) {
                Log.i("Main-TAG", "onIdLoaded: $did, $iid, $ssid")
                runOnUiThread {
                    dataObsSink?.success(
                        mapOf(
                            "type" to "onIdLoaded",
                            "device_id" to did,
                            "install_id" to iid,
                            "ssid" to ssid,
                        )
                    )
                }
            }

            override fun onRemoteIdGet(
                didChanged: Boolean,
                oldDid: String?,
                newDid: String,
                oldIid: String,
                newIid: String,
                oldSsid: String,
                newSsid: String
            ) {
                Log.i("Main-TAG", "onRemoteIdGet: oldDid:$oldDid, newDid$newDid, oldIid$oldIid, newIid: $newIid, oldSsid: $oldSsid, newSsid:$newSsid")
            }

            override fun onRemoteConfigGet(configChanged: Boolean, config: JSONObject?) {
            }

            override fun onAbVidsChange(vidsRemote: String, vidsDecisionBy: String) {
            }

            override fun onRemoteAbConfigGet(abTestConfigChanged: Boolean, abTestConfig: JSONObject) {
            }
        })

        // 启动
        config.autoStart = true
        // 关闭自动事件
        config.isAutoTrackEnabled = false

        // 开启回调
        config.enableDeferredALink()

        // BDConvert is initialized with play sessions enabled before AttributionHelper and AppLog
        // start.
        val bdConvertConfig = BDConvertConfig()
        bdConvertConfig.playSessionEnable = true
        BDConvert.init(context, bdConvertConfig, activity)

        AttributionHelper.init()


        AppLog.init(this, config, activity)


        // The header is set only after AppLog.init has been called.
        AppLog.setHeaderInfo("csj_attribution", 1)
    }

    private fun onEvent(args: Map<*, *>) {
        // Only JSONException is caught; a failed cast of event or value goes on to the method
        // channel handler.
        try {
            val event = args["event"] as String
            // The map cast is unchecked; a null or absent value sends the event with no
            // parameters, otherwise the map becomes the event's JSON params.
            val value = args["value"] as Map<String, Any>?

            if (value == null) {
                AppLog.onEventV3(event)
            } else {
                AppLog.onEventV3(
                    event,
                    JSONObject(value)
                )
            }

        } catch (e: JSONException) {
            Log.i("Main-TAG", "onEvent-e: $e")
            e.printStackTrace()
        }
    }

    private fun getAndroidId(): String? {
        // Can return null, which is passed straight to Dart.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }
}
