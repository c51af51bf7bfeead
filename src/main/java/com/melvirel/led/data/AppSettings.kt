/*
 * Send parameters read by the dispatcher, each with a default value.
 */
package com.melvirel.led.data

data class AppSettings(
    val cmdId: Int = 11,
    val retryCount: Int = 1,
    val delayMs: Long = 80,
    val sensitivity: Int = 27,
)
