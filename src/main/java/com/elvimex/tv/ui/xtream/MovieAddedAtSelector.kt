/*
 * Exposes a movie's nullable added-at epoch seconds as a reusable function reference.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamMovie

internal val movieAddedAtSelector: (XtreamMovie) -> Long? = XtreamMovie::addedAtEpochSeconds
