package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FieldDeploymentResult

internal object ResultsPanelFieldTableClosure9 : (FieldDeploymentResult) -> String {
    override fun invoke(it: FieldDeploymentResult) = it.message
}
