/*
 * Exposes a series' nullable rating as a reusable function reference.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeries

internal val seriesRatingSelector: (XtreamSeries) -> Double? = XtreamSeries::rating
