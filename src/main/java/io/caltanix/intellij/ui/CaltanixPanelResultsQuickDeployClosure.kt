/*
 * A no-argument callback that asks the held workflow client for a quick deploy and returns
 * nothing.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

/**
 * Method reference: `client::quickDeploy` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelResultsQuickDeployClosure(private val client: WorkflowClient) : () -> Unit {
    override fun invoke() {
        client.quickDeploy()
    }
}
