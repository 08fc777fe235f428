// Stand-in for the AppLog SDK's logger (a service, not served): writes to android.util.Log, each {}
// filled by the next argument; a Throwable last argument is logged with its stack trace.
package com.bytedance.applog.log

import android.util.Log

object LoggerImpl {
    private const val TAG = "AppLog"

    @JvmStatic
    fun global() = this

    fun debug(message: String, vararg args: Any?) {
        Log.d(TAG, format(message, args))
    }

    fun error(message: String, vararg args: Any?) {
        Log.e(TAG, format(message, args), args.lastOrNull() as? Throwable)
    }

    fun error(category: Int, message: String, vararg args: Any?) = error(message, *args)

    private fun format(message: String, args: Array<out Any?>): String {
        val next = args.iterator()
        return Regex("\\{\\}").replace(message) { if (next.hasNext()) next.next().toString() else it.value }
    }
}
