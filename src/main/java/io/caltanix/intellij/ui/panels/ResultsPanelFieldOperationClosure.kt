/*
 * Maps a FieldDeploymentResult to its operation, returning the ChangeKind value itself rather than
 * display text.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ChangeKind
import io.caltanix.intellij.ui.model.FieldDeploymentResult

internal object ResultsPanelFieldOperationClosure : (FieldDeploymentResult) -> ChangeKind {
    override fun invoke(result: FieldDeploymentResult) = result.operation
}
