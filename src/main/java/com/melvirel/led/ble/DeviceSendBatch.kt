/*
 * Sends a payload to several saved devices concurrently, one async task per device in the given
 * scope, with the shared semaphore capping how many run at once. Each task checks the payload,
 * gets a session, connects, then sends with retries. Along the way it posts status updates and
 * appends a Result to the shared list.
 */
package com.melvirel.led.ble

import com.melvirel.led.data.SavedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * 多设备并行发送的协程体。
 *
 * 每个设备在 [scope] 中各起一个 async 任务，并发数由 [gate] 限制；
 * 每个设备的结果（成功或失败原因）都会加入 [results]。
 */
class DeviceSendBatch(
    private val devices: List<SavedDevice>,
    private val gate: Semaphore,
    private val payloadProvider: (SavedDevice) -> ByteArray?,
    private val manager: BleManager,
    private val onStatus: (String, BleManager.Status) -> Unit,
    private val results: MutableList<BleManager.Result>,
    private val retryCount: Int,
    private val cmdId: Int
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
        val jobs = devices.map { device ->
            scope.async {
                // The permit is taken inside the task, so every task starts at once but waits
                // here, and the finally block returns the permit even on exception or
                // cancellation.
                gate.acquire()
                try {
                    sendOneDeviceWithRetry(device)
                } finally {
                    gate.release()
                }
            }
        }
        // Suspends until every task finishes; the list holds one Unit per device in device order,
        // and an exception from any task is rethrown here.
        return jobs.awaitAll()
    }

    private suspend fun sendOneDeviceWithRetry(device: SavedDevice) {
        val payload = payloadProvider(device)
        if (payload == null || payload.isEmpty()) {
            manager.postStatus(onStatus, device.mac, BleManager.Status.ERROR)
            // Tasks may append concurrently, so every write to results locks on the list itself.
            synchronized(results) {
                results += BleManager.Result(device.mac, device.name, false, "该档位不支持一键发送")
            }
            return
        }
        // Any exception from sessionFor becomes null and is reported the same way as a missing
        // device.
        val session = runCatching { manager.sessionFor(device, onStatus) }.getOrNull()
        if (session == null) {
            manager.postStatus(onStatus, device.mac, BleManager.Status.ERROR)
            synchronized(results) {
                results += BleManager.Result(device.mac, device.name, false, "找不到设备")
            }
            return
        }
        if (!manager.ensureConnected(session, retryCount, onStatus, device.mac)) {
            manager.postStatus(onStatus, device.mac, BleManager.Status.ERROR)
            synchronized(results) {
                results += BleManager.Result(device.mac, device.name, false, "连接失败")
            }
            return
        }
        manager.postStatus(onStatus, device.mac, BleManager.Status.SENDING)
        var success = false
        var lastError: String? = null
        // The range is inclusive, so retryCount 2 gives up to three sends, stopping at the first
        // success; lastError keeps the message of the last attempt made.
        for (attempt in 0..retryCount) {
            val (ok, msg) = manager.sendBlocking(session, payload, cmdId)
            success = ok
            lastError = msg
            if (success) break
        }
        manager.postStatus(onStatus, device.mac, if (success) BleManager.Status.OK else BleManager.Status.ERROR)
        synchronized(results) {
            results += BleManager.Result(device.mac, device.name, success, lastError)
        }
    }
}
