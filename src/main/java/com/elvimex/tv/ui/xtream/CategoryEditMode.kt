/*
 * Picks one of three category editing modes: reorder, hide or lock.
 */
package com.elvimex.tv.ui.xtream

enum class CategoryEditMode { REORDER, HIDE, LOCK }
