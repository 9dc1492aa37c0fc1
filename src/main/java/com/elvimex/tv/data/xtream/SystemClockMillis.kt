package com.elvimex.tv.data.xtream

/**
 * Wall-clock source for the EPG repository, backed by
 * `System.currentTimeMillis()`.
 */
internal object SystemClockMillis : () -> Long {
    /**
     * Epoch milliseconds from the device clock, which can jump if the clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
