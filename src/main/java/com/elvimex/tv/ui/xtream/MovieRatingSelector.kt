/*
 * Exposes a movie's nullable rating as a reusable function reference.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamMovie

internal val movieRatingSelector: (XtreamMovie) -> Double? = XtreamMovie::rating
