package io.caltanix.intellij.ui.model

/** One result row for the FLS write-back panel. */
data class FlsResult(
    val containerApiName: String,
    val containerLabel: String,
    val kind: FlsContainerKind,
    val permission: PermissionKind,
    val name: String,
    val grant: String,
    val status: FlsStatus,
    val message: String,
)
