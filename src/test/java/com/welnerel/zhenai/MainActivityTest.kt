/*
 * These tests drive MainActivity through Dart. They check its effects by replies, by the handlers
 * it registered, and by lines that the stubbed SDKs write to ShadowLog. Each test gets a fresh
 * Robolectric app, so stored IDs start empty and every first initSdk counts as a first launch.
 */
package com.welnerel.zhenai

import android.provider.Settings
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Tests vary single keys from this map with map plus and minus.
     */
    private val init = mapOf("appId" to "10001", "channel" to "test", "encrypt" to true, "log" to false)

    /**
     * The text may appear anywhere in any line logged so far, including lines from the stubs.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    @Test
    fun appStartPreInitialisesUmeng() {
        assertTrue(RuntimeEnvironment.getApplication() is ZenAiApplication)
        assertEquals("YOUR_UMENG_APPKEY", UMConfigure.sAppkey)
    }

    @Test
    fun screenStartRegistersTheChannels() {
        val dart = Dart()
        assertEquals(MainActivity::class.java.name, dart.intent.component!!.className)
        // Exactly three handlers are registered: the method channel and the a_link and data_obs
        // streams.
        assertEquals(
            setOf(Dart.CHANNEL, "${Dart.CHANNEL}/a_link", "${Dart.CHANNEL}/data_obs"),
            dart.messenger.handlers.keys
        )
    }

    @Test
    fun initSdkStartsAppLogAndBDConvert() {
        assertEquals("init done", Dart().call("initSdk", init))
        // This matches the tail of InitConfig's data-class string plus the encrypt flag that
        // AppLog.init logs. It holds only if the activity sets autoStart, turns auto-tracking off
        // and enables deferred links.
        assertTrue(logged("autoStart=true, isAutoTrackEnabled=false, deferredALink=true), encryptAndCompress=true"))
        // This line is logged by BDConvert.init from its config.
        assertTrue(logged("playSessionEnable=true"))
    }

    @Test
    fun initSdkThrowsOnMistypedOrMissingKeys() {
        val dart = Dart()
        // A String under encrypt fails a Boolean cast, and a missing appId fails a non-null read.
        // Since the handler runs on the calling thread, both exceptions come out of call.
        assertThrows(ClassCastException::class.java) { dart.call("initSdk", init + ("encrypt" to "yes")) }
        assertThrows(NullPointerException::class.java) { dart.call("initSdk", init - "appId") }
    }

    @Test
    fun getAndroidIdRepliesTheSettingOrNull() {
        val dart = Dart()
        // ANDROID_ID starts unset here, so the reply is null until the test writes one.
        assertNull(dart.call("getAndroidId"))
        Settings.Secure.putString(dart.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", dart.call("getAndroidId"))
    }

    @Test
    fun onEventSendsTheEventWithOrWithoutParameters() {
        val dart = Dart()
        dart.call("initSdk", init)
        dart.call("onEvent", mapOf("event" to "pay", "value" to mapOf("amount" to 3)))
        assertNull(dart.call("onEvent", mapOf("event" to "open")))
        // The value map is sent as a JSON object, and the header carries csj_attribution 1 set by
        // the activity.
        assertTrue(logged("""onEventV3: pay, params: {"amount":3}, header: {"csj_attribution":1}"""))
        // An event without value is sent with null params.
        assertTrue(logged("onEventV3: open, params: null"))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Any method name the handler does not know gets notImplemented.
        assertEquals(Dart.Reply.NOT_IMPLEMENTED, Dart().call("getOaid"))
    }

    @Test
    fun aLinkStreamDeliversLinkAndAttributionUntilCancelled() {
        val dart = Dart("zhenai://open?campaign=spring")
        val events = dart.listen("a_link")
        dart.call("initSdk", init)
        val data = mapOf("campaign" to "spring")
        // A first launch with a link gives a link event followed by an attribution event, both
        // carrying the query parameters.
        assertEquals(
            listOf(
                mapOf("success" to true, "type" to "onALinkData", "data" to data),
                mapOf("success" to true, "type" to "onAttributionData", "data" to data)
            ),
            events
        )
        dart.cancel("a_link")
        // The link is still on the intent, so this init sends link data again, but after cancel it
        // must not reach the list.
        dart.call("initSdk", init)
        assertEquals(2, events.size)
    }

    @Test
    fun aLinkStreamDeliversFailureOnFirstLaunchWithoutLink() {
        val dart = Dart()
        val events = dart.listen("a_link")
        dart.call("initSdk", init)
        // A first launch with no link gives a failure event that carries only the exception's
        // message.
        assertEquals(listOf(mapOf("success" to false, "message" to "no deferred link found")), events)
    }

    @Test
    fun dataObsStreamDeliversLoadedIds() {
        val dart = Dart()
        val events = dart.listen("data_obs")
        dart.call("initSdk", init)
        val ids = events.single() as Map<*, *>
        // onIdLoaded's three IDs arrive flattened beside the type key.
        assertEquals(setOf("type", "device_id", "install_id", "ssid"), ids.keys)
        assertEquals("onIdLoaded", ids["type"])
    }
}
