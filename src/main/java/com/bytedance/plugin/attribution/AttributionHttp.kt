/*
 * Sends one POST to the attribution endpoint, which a system property can override, and returns
 * the reply as bytes for AttributionSender.report to parse. A 200 reply under the size cap is
 * read, gunzipped when the server says so, and re-serialized as JSON. Any other status becomes a
 * small JSON object holding the status code and message. An oversized 200 body yields null.
 */
package com.bytedance.plugin.attribution

import com.bytedance.applog.log.LoggerImpl
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream

object AttributionHttp {

    fun post(request: ByteArray?): ByteArray? {
        val url = System.getProperty("attribution.url", "https://99uri.com/service/2/attribution_data")
        LoggerImpl.global().debug("Start attribution request http url: {}", url)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.requestMethod = "POST"
        // Both timeouts are 60000 ms, so one attempt can hold its executor thread for up to a
        // minute while connecting and again while reading.
        connection.connectTimeout = 60000
        connection.readTimeout = 60000
        connection.setRequestProperty("Accept-Encoding", "gzip")
        if (request != null) {
            DataOutputStream(connection.outputStream).use {
                it.write(request)
                it.flush()
            }
        }
        val responseCode = connection.responseCode
        LoggerImpl.global().debug(
            "attribution http response:{} message:{}", responseCode, connection.responseMessage
        )
        if (responseCode == 200) {
            // The cap is 10240 bytes; contentLength is -1 when the server sends no length, which
            // also passes this check.
            if (connection.contentLength < 1024 * 10) {
                val stream =
                    if ("gzip".equals(connection.contentEncoding, true)) {
                        GZIPInputStream(connection.inputStream)
                    } else {
                        connection.inputStream
                    }
                val responseBody = stream.use {
                    BufferedReader(InputStreamReader(it)).use { it.readText() }
                }
                LoggerImpl.global().debug("attribution http responseBody: {}", responseBody.length)
                // JSONObject throws JSONException for a body that is not a JSON object, and that
                // exception goes on to the caller.
                return JSONObject(responseBody).toString().toByteArray(Charset.forName("UTF-8"))
            } else {
                LoggerImpl.global().error("attribution contentLength large than max")
                connection.disconnect()
            }
        } else {
            LoggerImpl.global().error(11, "attribution http response:{} message:{}", responseCode, connection.responseMessage)
            connection.errorStream?.close()
            // This object has no message key, so the sender counts it as a failure.
            return JSONObject()
                .apply {
                    put("ResponseCode", connection.responseCode)
                    put("ResponseMsg", connection.responseMessage)
                }
                .toString().toByteArray()
        }
        return null
    }

}
