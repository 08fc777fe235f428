// Stand-in for the Flutter embedding's application class (an engine/host, not served): a plain Application.
package io.flutter.app

import android.app.Application

open class FlutterMultiDexApplication : Application()
