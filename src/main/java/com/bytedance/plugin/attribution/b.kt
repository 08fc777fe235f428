package com.bytedance.plugin.attribution

import com.bytedance.applog.log.LoggerImpl
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends run on the given executor. b counts failures for this instance and is never reset, so one
 * instance makes at most three sends in total.
 */
internal class b(private val a: ExecutorService) {
    private var b = 0

    fun a(data: JSONObject) {
        this.a.execute { a(data, this) }
    }

    fun b(data: JSONObject) {
        b++
        if (b < 3) {
            LoggerImpl.global().debug("AttributionSend retry count: $b")
            a(data)
        } else {
            LoggerImpl.global().debug("AttributionSend cloud not retry, count: $b")
        }
    }

    companion object {
        private val c = Executors.newCachedThreadPool()

        // 把对应的 data 数据上报到服务端，失败时重试
        fun a(data: JSONObject, sender: b) {
            try {
                // A missing "request" key throws, and that counts as a failure.
                val request = data.getJSONObject("request").toString()
                val result = a.a(
                    request.toByteArray(Charsets.UTF_8)
                )
                // A null result becomes an empty string, which JSONObject rejects, so the catch
                // retries.
                val responseBodyJson = JSONObject(String(result ?: ByteArray(0), Charsets.UTF_8))
                val message = responseBodyJson.optString("message", "")
                LoggerImpl.global()
                    .debug("AttributionSend finish jsonResult = $responseBodyJson")
                // Non-200 replies carry no "message", so they fall through to a retry as well.
                if ("success" == message) {
                    LoggerImpl.global().debug("AttributionSend finish success")
                } else {
                    sender.b(data)
                    return
                }
            } catch (t: Throwable) {
                LoggerImpl.global().error("AttributionSend parse failed", t)
                sender.b(data)
            }
        }
    }

}
