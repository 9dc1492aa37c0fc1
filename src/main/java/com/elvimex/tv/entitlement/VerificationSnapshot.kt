/*
 * A data class that holds one verification result, with its identity, revision and age values.
 */
package com.elvimex.tv.entitlement

data class VerificationSnapshot(
    val identity: String,
    val revision: Long,
    val verified: Boolean,
    val ageMs: Long,
)
