/*
 * Per-object entry with names, a load order, and source and target sides.
 */
package io.caltanix.intellij.ui.model

data class OrgPreparationObject(
    val apiName: String,
    val displayName: String,
    val loadOrder: Int,
    val source: OrgPreparationSide,
    val target: OrgPreparationSide,
)
