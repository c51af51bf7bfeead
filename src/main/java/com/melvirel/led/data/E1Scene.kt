/*
 * One named E1 scene and its payload as hex.
 */
package com.melvirel.led.data

data class E1Scene(
    val id: Int,
    val name: String,
    val payloadHex: String,
)
