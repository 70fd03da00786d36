package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.FlsMode

/**
 * The details shown to the user before a deploy: field counts, FLS mode, and source/target aliases.
 */
data class DeploymentConfirmation(
    val sourceAlias: String,
    val targetAlias: String,
    val metadataFieldCount: Int,
    /** Count of FLS-only fields. */
    val flsOnlyFieldCount: Int,
    val flsMode: FlsMode,
)
