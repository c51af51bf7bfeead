/*
 * Holds one scan result: advertised name, MAC address and RSSI.
 */
package com.melvirel.led.ble

data class ScannedDevice(
    val name: String,
    val mac: String,
    val rssi: Int
)
