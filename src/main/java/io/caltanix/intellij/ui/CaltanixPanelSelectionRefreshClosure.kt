/*
 * A no-argument callback that reloads orgs through the workflow client; it keeps no state of its
 * own.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

/**
 * Method reference: `client::loadOrgs` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelSelectionRefreshClosure(private val client: WorkflowClient) : () -> Unit {
    override fun invoke() {
        client.loadOrgs()
    }
}
