/*
 * Maps a FieldDeploymentResult to the name held in its key.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FieldDeploymentResult

internal object ResultsPanelFieldComponentClosure : (FieldDeploymentResult) -> String {
    override fun invoke(result: FieldDeploymentResult) = result.key.name
}
