package io.caltanix.intellij.ui.model

/**
 * Outcome of a field deployment attempt.
 */
enum class FieldDeploymentStatus {
    SUCCEEDED,
    FAILED,
    NOT_ATTEMPTED
}
