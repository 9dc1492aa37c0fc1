/*
 * Supplies a monotonic millisecond clock, counting deep sleep, as an injectable function.
 */
package com.elvimex.tv

import android.os.SystemClock

internal val elapsedRealtimeClock: () -> Long = { SystemClock.elapsedRealtime() }
