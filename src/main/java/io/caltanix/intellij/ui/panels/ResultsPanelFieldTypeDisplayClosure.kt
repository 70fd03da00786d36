/*
 * Turns a FieldDeploymentResult's key metadataType into a label via metadataTypeLabel, unlike the
 * metadata-type closure, which returns it raw.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.components.metadataTypeLabel
import io.caltanix.intellij.ui.model.FieldDeploymentResult

internal object ResultsPanelFieldTypeDisplayClosure : (FieldDeploymentResult) -> String {
    override fun invoke(result: FieldDeploymentResult) = metadataTypeLabel(result.key.metadataType)
}
