/*
 * Bundles entitlement state with its callbacks; every default is a no-op, and readState returns
 * the state given at construction.
 */
package com.elvimex.tv.entitlement

data class MacawEntitlementController(
  val state: MacawEntitlementState = MacawEntitlementState(),
  val applyServerEntitlement: (ServerMacawEntitlement) -> Unit = {},
  val requireServerRefresh: () -> Unit = {},
  val refresh: () -> Unit = {},
  val readState: () -> MacawEntitlementState = { state },
)
