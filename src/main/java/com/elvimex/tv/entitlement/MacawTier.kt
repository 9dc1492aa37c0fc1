/*
 * Two-level access the repository derives: PREMIUM only when every check passes, otherwise FREE.
 */
package com.elvimex.tv.entitlement

enum class MacawTier { FREE, PREMIUM }
