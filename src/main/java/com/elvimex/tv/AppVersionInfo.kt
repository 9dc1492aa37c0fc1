/*
 * Holds fixed version text: a short form and a fuller descriptive label.
 */
package com.elvimex.tv

object AppVersionInfo {
    val displayVersion: String = "1.0.14"
    val label: String = "1.0.14 (code 15, build release-1.0.14-final)"
}
