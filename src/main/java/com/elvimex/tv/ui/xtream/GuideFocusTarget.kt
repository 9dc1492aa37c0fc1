/*
 * Names every place guide focus can move to, as a closed set of cases. Category uses a String id,
 * the others an Int or a program key, and the tab and preview cases are singletons.
 */
package com.elvimex.tv.ui.xtream

internal sealed interface GuideFocusTarget {
  data class Category(val id: String) : GuideFocusTarget
  data class Channel(val id: Int) : GuideFocusTarget
  data class Favorite(val id: Int) : GuideFocusTarget
  data class Reorder(val id: Int) : GuideFocusTarget
  data object Preview : GuideFocusTarget
  /**
   * Two programs with equal channel and program ids compare equal.
   */
  data class Program(val key: GuideProgramKey) : GuideFocusTarget
  data object LiveTab : GuideFocusTarget
  data object SettingsTab : GuideFocusTarget
}
