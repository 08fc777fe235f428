/*
 * Pre-initializes Umeng once the Flutter multidex application base has run its onCreate.
 */
package com.welnerel.zhenai

import com.umeng.commonsdk.UMConfigure
import io.flutter.app.FlutterMultiDexApplication

class ZenAiApplication: FlutterMultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // 应用启动时初始化友盟
        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", "Umeng")
    }
}
