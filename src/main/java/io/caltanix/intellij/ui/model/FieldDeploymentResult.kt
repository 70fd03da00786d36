/*
 * Immutable outcome for one component key: its change kind, status and message.
 */
package io.caltanix.intellij.ui.model

data class FieldDeploymentResult(
    val key: ComponentKey,
    val operation: ChangeKind,
    val status: FieldDeploymentStatus,
    val message: String,
)
