/*
 * Sends one payload sequence to every given device at once, one async job per device, and returns
 * only after all jobs finish.
 */
package com.melvirel.led.ble

import com.melvirel.led.data.SavedDevice
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** 并行向所有设备发送同一序列(并发数由 gate 限制) */
internal suspend fun BleManager.sendSequenceToAll(
    devices: List<SavedDevice>,
    gate: Semaphore,
    onStatus: (String, BleManager.Status) -> Unit,
    results: MutableList<BleManager.Result>,
    retryCount: Int,
    payloads: List<ByteArray>,
    cmdId: Int,
    gapMs: Long
) = coroutineScope {
    // Each job waits on the shared gate, so concurrency stays bounded, and results are appended in
    // completion order.
    devices.map { d ->
        async {
            sendSequenceToDevice(d, gate, onStatus, results, retryCount, payloads, cmdId, gapMs)
        }
    }.awaitAll()
}
