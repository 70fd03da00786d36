/*
 * Calls cancel on the held workflow client whenever this callback is invoked.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

internal class CaltanixPanelDifferencesCancelClosure(private val client: WorkflowClient) : () -> Unit {
    override fun invoke() {
        client.cancel()
    }
}
