/*
 * Selects whether guide data comes from the provider or an external source.
 */
package com.elvimex.tv.data.xtream

enum class EpgSourceMode {
    PROVIDER,
    EXTERNAL,
}
