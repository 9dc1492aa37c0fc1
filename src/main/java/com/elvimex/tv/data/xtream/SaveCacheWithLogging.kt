/*
 * Runs a cache save and logs, then swallows, an IOException or ErrnoException so a failed write
 * does not fail the caller.
 */
package com.elvimex.tv.data.xtream

import android.system.ErrnoException
import android.util.Log

import java.io.IOException

internal inline fun saveCacheWithLogging(save: () -> Unit) {
    try {
        save()
    } catch (error: IOException) {
        // Only the exception class name is logged, not its message.
        Log.w("MacawCatalogCache", "save=failed cause=${error.javaClass.simpleName}")
    } catch (error: ErrnoException) {
        Log.w("MacawCatalogCache", "save=failed cause=${error.javaClass.simpleName}")
    }
}
