/*
 * Exposes a series' nullable last-modified epoch seconds as a function reference.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeries

internal val seriesLastModifiedSelector: (XtreamSeries) -> Long? = XtreamSeries::lastModifiedEpochSeconds
