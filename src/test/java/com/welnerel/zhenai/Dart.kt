/*
 * Builds MainActivity under Robolectric from the app's launcher intent, optionally with a link as
 * its data, and reaches the handlers the activity registered on its engine's messenger. call runs
 * a method handler and reads back what it answered. listen attaches a sink to a stream named
 * CHANNEL/stream. The no-sink overload collects events into a list that keeps growing after it
 * returns.
 */
package com.welnerel.zhenai

import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of MainActivity, launched from the manifest's launcher intent. */
class Dart(link: String? = null) {
    val intent = RuntimeEnvironment.getApplication().packageManager
        .getLaunchIntentForPackage("com.welnerel.zhenai")!!.setData(link?.let(Uri::parse))
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /** The reply, or a Reply for none; the main looper runs after the call. */
    fun call(method: String, arguments: Any? = null): Any? {
        // NONE stays when the handler never answers, which tells a null reply apart from no reply.
        var reply: Any? = Reply.NONE
        messenger.invokeMethod(CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun notImplemented() {
                reply = Reply.NOT_IMPLEMENTED
            }
        })
        // Work the handler posted to the main looper finishes before the reply is read.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    fun listen(stream: String, events: EventChannel.EventSink) = messenger.listen("$CHANNEL/$stream", events)

    /**
     * The returned list is live: events sent by later calls are appended to it.
     */
    fun listen(stream: String) = mutableListOf<Any?>().also { events -> listen(stream) { events += it } }

    fun cancel(stream: String) = messenger.cancel("$CHANNEL/$stream")

    enum class Reply { NONE, NOT_IMPLEMENTED }

    companion object {
        const val CHANNEL = "com.bytedance.applog.channel"
    }
}
