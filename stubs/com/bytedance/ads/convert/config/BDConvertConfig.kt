// Stand-in for the BDConvert SDK's config (a service, not served).
package com.bytedance.ads.convert.config

class BDConvertConfig {
    var playSessionEnable = false
}
