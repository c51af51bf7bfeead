/*
 * Sends one of two fixed light scenes to every enabled saved device, splitting the devices by
 * protocol profile. sendNormal and sendRhythm each say how to build the E1 payload and how to
 * drive the curtain group, then hand off to send. send loads the settings and devices, starts up
 * to two BleManager sends, and merges their results into one callback sorted by name. Devices with
 * any other profile, and disabled devices, are skipped.
 */
package com.melvirel.led.ble

import com.melvirel.led.data.AppSettings
import com.melvirel.led.data.CurtainCatalog
import com.melvirel.led.data.DeviceStore
import com.melvirel.led.data.E1SceneCatalog
import com.melvirel.led.data.ProtocolProfile
import com.melvirel.led.data.SavedDevice
import com.melvirel.led.data.SettingsStore

class SceneDispatcher(
    private val deviceStore: DeviceStore,
    private val settingsStore: SettingsStore,
    private val bleManager: BleManager,
) {
    /**
     * Counts the devices send would target, using the same enabled and profile filters, and reads
     * the store fresh on each call.
     */
    fun enabledDeviceCount(): Int {
        return deviceStore.load().count {
            it.enabled && (it.profile == ProtocolProfile.SCENE_E1 || it.profile == ProtocolProfile.CURTAIN_E2)
        }
    }

    /**
     * E1 devices get the catalog's normal payload under settings.cmdId, and curtain devices get
     * one fixed payload under CurtainCatalog.CMD_ID. onResult fires once, with the results from
     * both groups.
     */
    fun sendNormal(
        onStatus: (mac: String, status: BleManager.Status) -> Unit,
        onResult: (List<BleManager.Result>) -> Unit,
    ) {
        send(
            e1Payload = { CommandCodec.rawPayload(E1SceneCatalog.normal.payloadHex) },
            curtainSend = { devices, repeatCount, callback ->
                bleManager.sendToDevices(
                    devices = devices,
                    payload = CommandCodec.rawPayload(CurtainCatalog.NORMAL_PAYLOAD_HEX),
                    cmdId = CurtainCatalog.CMD_ID,
                    repeatCount = repeatCount,
                    onStatus = onStatus,
                    onResult = callback,
                )
            },
            onStatus = onStatus,
            onResult = onResult,
        )
    }

    /**
     * The E1 payload has settings.sensitivity applied through CommandCodec.e1WithSensitivity.
     * Curtain devices get two payloads in order, text then apply, through sendSequenceToDevices.
     */
    fun sendRhythm(
        onStatus: (mac: String, status: BleManager.Status) -> Unit,
        onResult: (List<BleManager.Result>) -> Unit,
    ) {
        // The settings passed in are the ones send loaded, so the sensitivity is whatever the
        // store held when send was called.
        send(
            e1Payload = { settings ->
                val base = CommandCodec.rawPayload(E1SceneCatalog.rhythm.payloadHex)
                CommandCodec.e1WithSensitivity(base, settings.sensitivity)
            },
            curtainSend = { devices, repeatCount, callback ->
                bleManager.sendSequenceToDevices(
                    devices = devices,
                    payloads = listOf(
                        CommandCodec.rawPayload(CurtainCatalog.TEXT_PAYLOAD_HEX),
                        CommandCodec.rawPayload(CurtainCatalog.APPLY_PAYLOAD_HEX),
                    ),
                    cmdId = CurtainCatalog.CMD_ID,
                    repeatCount = repeatCount,
                    onStatus = onStatus,
                    onResult = callback,
                )
            },
            onStatus = onStatus,
            onResult = onResult,
        )
    }

    /**
     * curtainSend receives the curtain devices, the repeat count and the completion callback.
     * onResult fires only after every group that was started has called finishGroup once.
     */
    private fun send(
        e1Payload: (AppSettings) -> ByteArray,
        curtainSend: (List<SavedDevice>, Int, (List<BleManager.Result>) -> Unit) -> Unit,
        onStatus: (mac: String, status: BleManager.Status) -> Unit,
        onResult: (List<BleManager.Result>) -> Unit,
    ) {
        // Settings and devices are read once, so both groups work from the same snapshot.
        val settings = settingsStore.load()
        val enabledDevices = deviceStore.load().filter { it.enabled }
        val e1Devices = enabledDevices.filter { it.profile == ProtocolProfile.SCENE_E1 }
        val curtainDevices = enabledDevices.filter { it.profile == ProtocolProfile.CURTAIN_E2 }
        // If only disabled or RAW_HEX devices are stored, onResult gets an empty list at once and
        // no BLE work starts.
        if (e1Devices.isEmpty() && curtainDevices.isEmpty()) {
            onResult(emptyList())
            return
        }

        // combined also serves as the lock object that guards pendingGroups.
        val combined = mutableListOf<BleManager.Result>()
        // Every group to start is counted before either starts, so a group that finishes early
        // can't bring the count to zero while the other is still to come.
        var pendingGroups = listOf(e1Devices, curtainDevices).count { it.isNotEmpty() }

        // Collects each group's results and reports once every group has finished.
        fun finishGroup(results: List<BleManager.Result>) {
            // The count drops under the same lock as the results are added, so two groups that
            // finish at once can't both see zero.
            val remaining = synchronized(combined) {
                combined.addAll(results)
                // With both groups present the count starts at 2. The first group to finish brings
                // it to 1, and the second brings it to 0, which triggers the report.
                --pendingGroups
            }
            if (remaining == 0) {
                // sortedBy makes a new list, so the callback receives a copy sorted by name rather
                // than the shared list.
                val sorted = synchronized(combined) { combined.sortedBy { it.name } }
                onResult(sorted)
            }
        }

        // finishGroup reports when the count gets back to zero.
        if (e1Devices.isNotEmpty()) {
            // The E1 group uses the configurable command id and sends the payload
            // settings.retryCount times as its repeat count.
            bleManager.sendToDevices(
                devices = e1Devices,
                payload = e1Payload(settings),
                cmdId = settings.cmdId,
                repeatCount = settings.retryCount,
                onStatus = onStatus,
                onResult = ::finishGroup,
            )
        }

        if (curtainDevices.isNotEmpty()) {
            // Only the repeat count comes from settings here, and the command id is fixed inside
            // each curtainSend lambda.
            curtainSend(curtainDevices, settings.retryCount, ::finishGroup)
        }
    }
}
