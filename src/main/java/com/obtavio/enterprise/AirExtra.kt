/*
 * Immutable record of one extra item, all string fields with defaults.
 */
package com.obtavio.enterprise

internal data class AirExtra(
  val type: String = "General",
  val qty: String = "1",
  val weight: String = "1",
  val customName: String = "",
  val description: String = ""
)
