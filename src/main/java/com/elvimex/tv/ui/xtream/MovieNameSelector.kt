/*
 * Exposes a movie's name as a reusable, non-null function reference.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamMovie

internal val movieNameSelector: (XtreamMovie) -> String = XtreamMovie::name
