package com.melvirel.led.util

/** Bytes as text for logs and the debug page. */
object Hex {
    /**
     * Upper-case two-digit hex joined by single spaces, e.g. "E1 01 00", the form
     * CommandCodec.rawPayload reads back.
     */
    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }
}
