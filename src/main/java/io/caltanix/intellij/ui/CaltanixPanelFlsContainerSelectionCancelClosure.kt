/*
 * A no-argument callback that forwards straight to the workflow client's cancel, adding no checks
 * or state.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

/**
 * Method reference: `client::cancel` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelFlsContainerSelectionCancelClosure(private val client: WorkflowClient) : () -> Unit {
    override fun invoke() {
        client.cancel()
    }
}
