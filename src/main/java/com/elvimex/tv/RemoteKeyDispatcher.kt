/*
 * Routes key events to one registered handler; each registration replaces the previous handler.
 */
package com.elvimex.tv

import android.view.KeyEvent

class RemoteKeyDispatcher {
    private var activeHandler: ((KeyEvent) -> Boolean)? = null

    fun dispatch(event: KeyEvent): Boolean {
        return activeHandler?.invoke(event) == true
    }

    fun register(handler: (KeyEvent) -> Boolean): () -> Unit {
        activeHandler = handler
        return {
            // The identity check stops a stale unregister from clearing a newer handler.
            if (activeHandler === handler) activeHandler = null
        }
    }
}
