/*
 * Resumes a waiting coroutine with the send result and error text as a pair.
 */
package com.melvirel.led.ble

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SendResultCallback(
    private val continuation: CancellableContinuation<Pair<Boolean, String?>>
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        // A repeated or late callback is ignored.
        if (continuation.isActive) continuation.resume(ok to err)
    }
}
