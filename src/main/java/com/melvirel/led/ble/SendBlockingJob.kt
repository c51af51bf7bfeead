package com.melvirel.led.ble

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Puente cancelable hacia [GattSession.send]:
 * reanuda cuando llega el resultado del envío.
 */
internal class SendBlockingJob(
    private val session: GattSession,
    private val payload: ByteArray,
    private val cmdId: Int
) {
    /**
     * Returns the success flag together with the error text, unlike connect, which keeps only the
     * flag.
     */
    suspend fun run(): Pair<Boolean, String?> = suspendCancellableCoroutine { cont ->
        session.send(payload, cmdId, SendResultCallback(cont))
    }
}
