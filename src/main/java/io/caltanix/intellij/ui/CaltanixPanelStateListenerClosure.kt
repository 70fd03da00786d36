/*
 * Hands each workflow state it receives straight to the panel's acceptState method.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.WorkflowState

internal class CaltanixPanelStateListenerClosure(private val panel: CaltanixPanel) : (WorkflowState) -> Unit {
    override fun invoke(state: WorkflowState) {
        panel.acceptState(state)
    }
}
