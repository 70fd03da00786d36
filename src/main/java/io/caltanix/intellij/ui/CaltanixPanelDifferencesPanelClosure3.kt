package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

internal class CaltanixPanelDifferencesPanelClosure3(private val client: WorkflowClient) : () -> Unit {
    override fun invoke() {
        client.backToSelection()
    }
}
