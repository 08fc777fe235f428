/*
 * These tests start an in-process HTTP server on a free loopback port and point AttributionHttp at
 * it through the attribution.url property. The status, body and gzip fields choose what the server
 * answers to the next request, and received collects every request body. The tests cover three
 * paths: the full path from initSdk through the observer to a POST, AttributionHttp.post's reply
 * cases, and AttributionSender's send counts on success and on failure.
 */
package com.bytedance.plugin.attribution

import com.sun.net.httpserver.HttpServer
import com.welnerel.zhenai.Dart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class AttributionTest {
    private var status = 200
    private var body = """{"message":"success"}"""
    private var gzip = false
    /**
     * The server handler runs on the server's thread, not the test's, and sends from the sender's
     * executor arrive later still. A blocking queue lets a test poll with a timeout.
     */
    private val received = LinkedBlockingQueue<String>()

    /** Answers every POST with status and body, gzipped when asked, and keeps the bodies it gets. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received += exchange.requestBody.readBytes().decodeToString()
            var bytes = body.toByteArray()
            if (gzip) {
                bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
                exchange.responseHeaders.add("Content-Encoding", "gzip")
            }
            // Content-Length is the size of the bytes actually sent, which is the gzipped size
            // when gzip is on. AttributionHttp compares this number with its 10240 limit.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
        // Port 0 let the system pick a free port, and address reads it back once the server has
        // started. Each test instance builds its own server and resets the property to that
        // server's port.
        System.setProperty("attribution.url", "http://127.0.0.1:${address.port}/")
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun initSdkSendsTheLoadedIdsToTheEndpoint() {
        val dart = Dart()
        val events = dart.listen("data_obs")
        dart.call("initSdk", mapOf("appId" to "10001", "channel" to "test", "encrypt" to false, "log" to true))
        // The event holds a type key plus the three IDs. Dropping type leaves the map that should
        // equal the helper's request body as a JSON string.
        val ids = JSONObject((events.single() as Map<*, *>).filterKeys { it != "type" }).toString()
        // Observers that earlier launches added send the same IDs.
        assertTrue(generateSequence { received.poll(10, TimeUnit.SECONDS) }.any { it == ids })
    }

    @Test
    fun postReturnsJsonBodyOtherStatusOrNullWhenTooLarge() {
        body = """{"a":1}"""
        // A plain 200 reply comes back re-serialized as JSON, and received shows that the request
        // bytes reached the server.
        assertEquals(body, AttributionHttp.post("x".toByteArray())!!.decodeToString())
        assertTrue("x" in received)
        gzip = true
        // With a null request, post writes no body, and the gzipped reply is unzipped before
        // parsing.
        assertEquals(body, AttributionHttp.post(null)!!.decodeToString())
        status = 500
        // A non-200 reply becomes a JSON object built from the status code and reason phrase,
        // which the server sends as Internal Server Error for 500.
        assertEquals("""{"ResponseCode":500,"ResponseMsg":"Internal Server Error"}""", AttributionHttp.post(null)!!.decodeToString())
        status = 200
        gzip = false
        body = """{"a":"${"x".repeat(10240)}"}"""
        // This body is 6 + 10240 + 2 = 10248 bytes, which is not below 10240, so post returns
        // null.
        assertNull(AttributionHttp.post(null))
    }

    @Test
    fun senderStopsAfterOneSendOnSuccessAndThreeOnFailure() {
        val request = JSONObject().put("device_id", "sender")
        // A "success" message ends the send with no retry, so exactly one copy arrives.
        AttributionSender(Direct).send(JSONObject().put("request", request))
        assertEquals(1, received.count { it == request.toString() })
        body = """{"message":"failed"}"""
        // Every reply now fails. The first send plus retries at retryCount 1 and 2 make three
        // posts before retryCount reaches 3 and stops. Added to the earlier copy with the same
        // body, that gives four.
        AttributionSender(Direct).send(JSONObject().put("request", request))
        assertEquals(4, received.count { it == request.toString() })
    }

    /** Runs each send on the caller's thread, so that a send and its retries end before send() returns. */
    private object Direct : AbstractExecutorService() {
        override fun execute(command: Runnable) = command.run()
        override fun shutdown() {}
        override fun shutdownNow() = mutableListOf<Runnable>()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
    }
}
