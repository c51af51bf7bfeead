package com.melvirel.led.ble

/**
 * Payload helpers: hex text to bytes, the E1 sensitivity byte, and splitting a payload into GATT
 * frames.
 */
object CommandCodec {
    private val HEX_BYTE = Regex("[0-9A-Fa-f]{2}")
    private val SPACES = Regex("\\s+")
    /** Byte 7 of the E1 rhythm payload holds the sensitivity (27 in the catalog). */
    private const val E1_SENSITIVITY_INDEX = 7
    /** Each frame starts with [seq, cmdId, frame index, frame count], one byte each. */
    private const val HEADER_LEN = 4

    /**
     * Space-separated hex such as "E1 01 00" to bytes. Blank text, or any token that is not two hex
     * digits, gives an empty array.
     */
    fun rawPayload(hex: String): ByteArray {
        val tokens = hex.trim().split(SPACES).filter { it.isNotEmpty() }
        if (tokens.isEmpty() || !tokens.all { HEX_BYTE.matches(it) }) return ByteArray(0)
        return ByteArray(tokens.size) { tokens[it].toInt(16).toByte() }
    }

    /** A copy of the E1 rhythm payload [base] with [sensitivity] in byte 7; base is unchanged. */
    fun e1WithSensitivity(base: ByteArray, sensitivity: Int): ByteArray =
        base.copyOf().also { it[E1_SENSITIVITY_INDEX] = sensitivity.toByte() }

    /**
     * Splits [payload] into frames of at most [maxLen] bytes: the 4-byte header, then the next
     * slice of the payload. An empty payload gives no frames.
     */
    fun frames(payload: ByteArray, seq: Int, cmdId: Int, maxLen: Int): List<ByteArray> {
        val sliceLen = maxLen - HEADER_LEN
        val slices = (payload.indices step sliceLen).map {
            payload.copyOfRange(it, minOf(it + sliceLen, payload.size))
        }
        return slices.mapIndexed { index, slice ->
            byteArrayOf(seq.toByte(), cmdId.toByte(), index.toByte(), slices.size.toByte()) + slice
        }
    }
}
