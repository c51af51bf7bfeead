/*
 * Orders BleManager results by their name field, comparing with compareValues.
 */
package com.melvirel.led.ble

import kotlin.comparisons.compareValues

class ResultNameComparator : Comparator<BleManager.Result> {
    override fun compare(a: BleManager.Result, b: BleManager.Result): Int =
        compareValues(a.name, b.name)
}
