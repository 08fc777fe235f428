/*
 * Posts the request part of a JSON payload on a background executor and resends it when the reply
 * is not a success. send queues report, report calls AttributionHttp.post, and any non-success or
 * thrown error calls retry on the same instance, which queues another send while the counter
 * allows.
 */
package com.bytedance.plugin.attribution

import com.bytedance.applog.log.LoggerImpl
import org.json.JSONObject
import java.util.concurrent.ExecutorService

/**
 * Sends run on the given executor. retryCount counts failures for this instance and is never
 * reset, so one instance makes at most three sends in total.
 */
internal class AttributionSender(private val executor: ExecutorService) {
    private var retryCount = 0

    fun send(data: JSONObject) {
        executor.execute { report(data, this) }
    }

    fun retry(data: JSONObject) {
        // The count goes up before the check: the first failure makes it 1 and the second makes it
        // 2, each resending, and the third reaches 3 and stops.
        retryCount++
        if (retryCount < 3) {
            LoggerImpl.global().debug("AttributionSend retry count: $retryCount")
            send(data)
        } else {
            LoggerImpl.global().debug("AttributionSend cloud not retry, count: $retryCount")
        }
    }

    companion object {
        // 把对应的 data 数据上报到服务端，失败时重试
        fun report(data: JSONObject, sender: AttributionSender) {
            try {
                val request = data.getJSONObject("request").toString()
                val result = AttributionHttp.post(request.toByteArray(Charsets.UTF_8))
                // A null result becomes an empty string, which JSONObject rejects, so an oversized
                // response ends in the catch below and is retried. Only a message of exactly
                // success stops the chain.
                val responseBodyJson = JSONObject(String(result ?: ByteArray(0), Charsets.UTF_8))
                val message = responseBodyJson.optString("message", "")
                LoggerImpl.global()
                    .debug("AttributionSend finish jsonResult = $responseBodyJson")
                if ("success" == message) {
                    LoggerImpl.global().debug("AttributionSend finish success")
                } else {
                    sender.retry(data)
                }
            } catch (t: Throwable) {
                LoggerImpl.global().error("AttributionSend parse failed", t)
                sender.retry(data)
            }
        }
    }

}
