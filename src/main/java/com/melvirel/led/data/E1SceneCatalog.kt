/*
 * The built-in E1 scenes. The dispatcher sends normal as it is, and sends rhythm after applying
 * the sensitivity setting.
 */
package com.melvirel.led.data

object E1SceneCatalog {
    val normal = E1Scene(
        id = 1,
        name = "平时",
        payloadHex = "E1 01 00 64 03 00 01 64 50 00 A1 00 00 00 06 A1 00 60 14 A1 4F 53 12 A1 80 D1 14 A1 96 12 16 A1 1D DC 14 A1 02 C0 17",
    )

    val rhythm = E1Scene(
        id = 2,
        name = "律动",
        payloadHex = "E1 05 01 64 05 00 01 1B 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 A1 00 64 64 06 A1 00 64 64 A1 1E 64 64 A1 3C 64 64 A1 5A 64 64 A1 78 64 64 A1 96 64 64",
    )

    val scenes = listOf(normal, rhythm)
}
