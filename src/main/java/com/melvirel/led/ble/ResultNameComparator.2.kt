package com.melvirel.led.ble

import kotlin.comparisons.compareValues

/** 按设备名比较发送结果。 */
class ResultNameComparator : Comparator<BleManager.Result> {
    /**
     * compareValues orders null names before any non-null name.
     */
    override fun compare(a: BleManager.Result, b: BleManager.Result): Int =
        compareValues(a.name, b.name)
}
