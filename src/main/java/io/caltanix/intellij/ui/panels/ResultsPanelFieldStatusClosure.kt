/*
 * Maps a FieldDeploymentResult to its FieldDeploymentStatus, leaving any conversion to text or
 * styling to the caller.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FieldDeploymentResult
import io.caltanix.intellij.ui.model.FieldDeploymentStatus

internal object ResultsPanelFieldStatusClosure : (FieldDeploymentResult) -> FieldDeploymentStatus {
    override fun invoke(result: FieldDeploymentResult) = result.status
}
