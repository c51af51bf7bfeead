/*
 * Sends a payload sequence to one device while holding a gate permit, reporting status through
 * onStatus and appending its outcome to results under a lock.
 */
package com.melvirel.led.ble

import com.melvirel.led.data.SavedDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 顺序发同一份脚本到单台(在 gate 内) */
internal suspend fun BleManager.sendSequenceToDevice(
    device: SavedDevice,
    gate: Semaphore,
    onStatus: (String, BleManager.Status) -> Unit,
    results: MutableList<BleManager.Result>,
    retryCount: Int,
    payloads: List<ByteArray>,
    cmdId: Int,
    gapMs: Long
) {
    gate.withPermit {
        // A lookup that throws is treated like a missing session, so it ends as an error result
        // instead of propagating.
        val session = runCatching { sessionFor(device, onStatus) }.getOrNull()
        if (session == null) {
            postStatus(onStatus, device.mac, BleManager.Status.ERROR)
            synchronized(results) { results.add(BleManager.Result(device.mac, device.name, false, "找不到设备")) }
            // Returning here still releases the permit, because withPermit frees it on exit.
            return
        }
        if (!ensureConnected(session, retryCount, onStatus, device.mac)) {
            postStatus(onStatus, device.mac, BleManager.Status.ERROR)
            synchronized(results) { results.add(BleManager.Result(device.mac, device.name, false, "连接失败")) }
            return
        }
        postStatus(onStatus, device.mac, BleManager.Status.SENDING)
        var ok = false
        var lastErr: String? = null
        var attempt = 0
        // 任一包失败则整份序列从头重发,最多重试 retryCount 次
        while (attempt <= retryCount && !ok) {
            // With retryCount 2, at most three full passes run, and a failure on the second
            // payload restarts from the first.
            ok = true
            for (p in payloads) {
                val (sent, err) = sendBlocking(session, p, cmdId)
                if (!sent) { ok = false; lastErr = err; break }
                // The gap also follows the last payload, before the next pass or the final status.
                delay(gapMs)
            }
            attempt++
        }
        postStatus(onStatus, device.mac, if (ok) BleManager.Status.OK else BleManager.Status.ERROR)
        synchronized(results) { results.add(BleManager.Result(device.mac, device.name, ok, lastErr)) }
    }
}
