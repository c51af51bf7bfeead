/*
 * Plain JUnit with no Android runtime. It covers CommandCodec's hex parsing, which round-trips
 * with Hex.bytesToHex, its rejection rules, the sensitivity byte written into a copy, and frame
 * splitting with its 4-byte header.
 */
package com.melvirel.led.ble

import com.melvirel.led.data.E1SceneCatalog
import com.melvirel.led.util.Hex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandCodecTest {
    @Test
    fun catalogPayloadRoundTripsThroughHex() {
        val hex = E1SceneCatalog.normal.payloadHex
        assertEquals(hex, Hex.bytesToHex(CommandCodec.rawPayload(hex)))
        // Lower-case digits and mixed whitespace, including spaces, a tab and a newline, are all
        // accepted.
        assertArrayEquals(byteArrayOf(0xE1.toByte(), 0x0a), CommandCodec.rawPayload("  e1\t0A \n"))
    }

    @Test
    fun blankOrInvalidHexGivesEmpty() {
        // The cases are empty, blank, a one-digit token, non-hex digits, no separator and a signed
        // token. The text is passed as the assertion message, so a failure names its case.
        for (text in listOf("", "   ", "E1 0", "E1 GG", "E10A", "E1 -1")) {
            assertEquals(text, 0, CommandCodec.rawPayload(text).size)
        }
    }

    @Test
    fun sensitivityGoesInByte7OfACopy() {
        val base = CommandCodec.rawPayload(E1SceneCatalog.rhythm.payloadHex)
        assertEquals(27, base[7].toInt())
        val tuned = CommandCodec.e1WithSensitivity(base, 80)
        assertEquals(80, tuned[7].toInt())
        assertEquals(27, base[7].toInt())
        // Only byte 7 differs; every byte after it is the same in both arrays.
        assertArrayEquals(base.copyOfRange(8, base.size), tuned.copyOfRange(8, tuned.size))
    }

    @Test
    fun framesCarryHeaderAndSlicesThatJoinBack() {
        val payload = ByteArray(40) { it.toByte() }
        val frames = CommandCodec.frames(payload, seq = 7, cmdId = 0x0B, maxLen = 20)

        // maxLen 20 leaves 16 payload bytes per frame, so 40 bytes split 16, 16 and 8, giving
        // frames of 20, 20 and 12 bytes.
        assertEquals(listOf(20, 20, 12), frames.map { it.size })
        frames.forEachIndexed { i, f ->
            assertArrayEquals(byteArrayOf(7, 0x0B, i.toByte(), 3), f.copyOfRange(0, 4))
        }
        // Dropping each 4-byte header and joining the slices gives back the original payload.
        assertArrayEquals(payload, frames.map { it.copyOfRange(4, it.size) }.reduce { a, b -> a + b })
        assertEquals(0, CommandCodec.frames(ByteArray(0), 1, 1, 20).size)
    }
}
