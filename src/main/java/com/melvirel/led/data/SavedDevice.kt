/*
 * A stored device entry, matched by mac with case ignored.
 */
package com.melvirel.led.data

data class SavedDevice(
    val mac: String,
    val name: String,
    val enabled: Boolean = true,
    val profile: ProtocolProfile = ProtocolProfile.SCENE_E1,
)
