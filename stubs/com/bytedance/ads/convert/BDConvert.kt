// Stand-in for the BDConvert ad-attribution SDK (a service, not served): init logs what it is given.
package com.bytedance.ads.convert

import android.app.Activity
import android.content.Context
import android.util.Log
import com.bytedance.ads.convert.config.BDConvertConfig

object BDConvert {
    @JvmStatic
    fun init(context: Context, config: BDConvertConfig, activity: Activity) {
        Log.i("BDConvert", "init: playSessionEnable=${config.playSessionEnable}, activity=$activity")
    }
}
