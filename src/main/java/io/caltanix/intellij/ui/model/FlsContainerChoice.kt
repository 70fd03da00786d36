package io.caltanix.intellij.ui.model

/**
 * One selectable permission container for the dialog: its presence on each side plus whether it
 * can be selected.
 */
data class FlsContainerChoice(
    val kind: FlsContainerKind,
    val apiName: String,
    val label: String,
    val presence: ContainerPresence,
    val selectable: Boolean,
    /** Initial check state; defaults to [selectable]. */
    val preselected: Boolean = selectable,
    val blockReason: String? = null
)
