// Stand-in for the AppLog SDK's link listener (a service, not served).
package com.bytedance.applog.alink

interface IALinkListener {
    fun onALinkData(routingInfo: MutableMap<String, String>?, exception: Exception?)
    fun onAttributionData(routingInfo: MutableMap<String, String>?, exception: Exception?)
    fun onAttributionFailedCallback(exception: Exception?)
}
