/*
 * A no-argument callback whose only action is restarting the workflow through the held client.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

/**
 * Method reference: `client::restart` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelResultsNewComparisonClosure(private val client: WorkflowClient) : () -> Unit {
    override fun invoke() {
        client.restart()
    }
}
