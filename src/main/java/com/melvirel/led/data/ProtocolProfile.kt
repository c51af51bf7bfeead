/*
 * Device protocol families with display labels, of which the dispatcher sends only to SCENE_E1 and
 * CURTAIN_E2.
 */
package com.melvirel.led.data

enum class ProtocolProfile(val label: String) {
    SCENE_E1("幻彩情景 E1"),
    CURTAIN_E2("帘子屏 E2"),
    RAW_HEX("原始 Hex"),
}
