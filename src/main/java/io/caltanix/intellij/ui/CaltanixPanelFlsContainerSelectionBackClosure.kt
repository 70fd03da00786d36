/*
 * Wraps the workflow client as a no-argument callback that moves from FLS container selection back
 * to review.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

/**
 * Method reference: `client::backToReview` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelFlsContainerSelectionBackClosure(private val client: WorkflowClient) : () -> Unit {
    override fun invoke() {
        client.backToReview()
    }
}
