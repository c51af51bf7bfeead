package com.melvirel.led.ble

import com.melvirel.led.ble.BleManager.Status
import com.melvirel.led.data.SavedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Lote «conectar todos»: un [ConnectDeviceJob] async por dispositivo en [scope]; espera a que
 * terminen todos.
 */
internal class ConnectAllBatch(
    private val devices: List<SavedDevice>,
    private val gate: Semaphore,
    private val manager: BleManager,
    private val onStatus: (String, Status) -> Unit
) {
    /**
     * Every device gets its own coroutine at once; the gate, not this loop, bounds concurrency. An
     * empty list returns immediately.
     */
    suspend fun run(scope: CoroutineScope): List<Unit> =
        devices.map { d ->
            scope.async {
                ConnectDeviceJob(gate, manager, onStatus, d).run()
            }
        }.awaitAll()
}
