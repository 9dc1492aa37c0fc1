/*
 * Exposes a series' name as a reusable, non-null function reference.
 */
package com.elvimex.tv.ui.xtream

import com.elvimex.tv.data.xtream.XtreamSeries

internal val seriesNameSelector: (XtreamSeries) -> String = XtreamSeries::name
