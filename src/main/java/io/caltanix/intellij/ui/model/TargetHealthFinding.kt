package io.caltanix.intellij.ui.model

/**
 * One concrete finding for the Target Catalog Health modal.
 */
data class TargetHealthFinding(
    val index: Int,
    val kind: TargetHealthFindingKind,
    val objectName: String,
    val label: String,
    val bundles: List<String>,
    val problem: String,
    val fix: String,
    val fixable: Boolean,
    val recordIds: List<String>,
)
