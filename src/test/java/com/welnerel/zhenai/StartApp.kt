package com.welnerel.zhenai

import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: Android launches the app (-Dlink=URI as the intent's data, -DandroidId=ID as the
 * device setting) and this plays the Dart side, sending the calls in -Dcalls=FILE.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun start() {
        System.getProperty("androidId")?.let {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, it)
        }
        val dart = Dart(System.getProperty("link"))
        for (stream in listOf("a_link", "data_obs")) dart.listen(stream) { println("$stream event: $it") }
        val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            println("$method reply: ${dart.call(method, plain(call.opt("arguments")))}")
        }
        // Background work (the attribution send) has ended once the log stays quiet.
        do {
            val lines = ShadowLog.getLogs().size
            Thread.sleep(1000)
        } while (ShadowLog.getLogs().size != lines)
    }
}
