/*
 * Immutable record of source and target aliases, two flags, summary text and per-object entries.
 */
package io.caltanix.intellij.ui.model

data class OrgPreparation(
    val sourceAlias: String,
    val targetAlias: String,
    val applied: Boolean,
    val hasWork: Boolean,
    val summary: String,
    val objects: List<OrgPreparationObject>,
)
