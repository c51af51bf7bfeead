/*
 * Holds the fixed command id and hex payloads for CURTAIN_E2 devices. The dispatcher sends the
 * normal payload on its own, and the text and apply payloads as an ordered pair.
 */
package com.melvirel.led.data

object CurtainCatalog {
    /**
     * Used for every curtain send in place of AppSettings.cmdId.
     */
    const val CMD_ID = 10
    const val NORMAL_PAYLOAD_HEX = "E0 02 00 0D 30 0B"
    const val TEXT_PAYLOAD_HEX =
        "E2 04 00 00 0C 3F 80 40 40 40 40 42 80 33 C0 00 00 00 64 0C 03 C0 1D 00 61 00 1D 00 03 C0 00 00 00 64 0C 7F C0 1C 00 03 C0 1C 00 7F C0 00 00 00 64 0C 7F C0 44 40 44 40 44 40 40 40 00 00 00 64 0C 00 00 00 00 00 00 00 00 00 00 00 00 00 64 0C 3F 80 40 40 40 40 40 40 3F 80 00 00 00 64 0C 70 00 0E 00 01 C0 0E 00 70 00 00 00 00 64 0C 7F C0 44 40 44 40 44 40 40 40 00 00 00 64 0C 7F C0 44 00 44 00 46 00 39 C0 00 00 00 64"
    const val APPLY_PAYLOAD_HEX = "E2 05 FF 02 00 27 E4 64 02 00 98 5E 1E 32 50 02"
}
