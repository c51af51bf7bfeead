package com.melvirel.led.ble

import com.melvirel.led.ble.BleManager.Status
import com.melvirel.led.data.SavedDevice
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Una conexión dentro de [BleManager.connectAll]: reserva un permiso de [gate], obtiene la
 * [GattSession] del dispositivo y espera el resultado de la conexión.
 *
 * **gate**: limita cuántas conexiones corren a la vez; el permiso se libera siempre al terminar.
 */
internal class ConnectDeviceJob(
    private val gate: Semaphore,
    private val manager: BleManager,
    private val onStatus: (String, Status) -> Unit,
    private val device: SavedDevice
) {
    suspend fun run() {
        // The permit is held through the whole connect wait, so a slow device keeps its slot until
        // its result arrives.
        gate.withPermit {
            // A throwing or null session lookup is reported as ERROR, and CONNECTING is never
            // posted for that device.
            val session = try {
                manager.sessionFor(device, onStatus)
            } catch (_: Throwable) {
                null
            }
            if (session == null) {
                manager.postStatus(onStatus, device.mac, Status.ERROR)
                return@withPermit
            }
            manager.postStatus(onStatus, device.mac, Status.CONNECTING)
            val ok = manager.connectBlocking(session)
            manager.postStatus(
                onStatus, device.mac,
                if (ok) Status.CONNECTED else Status.ERROR
            )
        }
    }
}
