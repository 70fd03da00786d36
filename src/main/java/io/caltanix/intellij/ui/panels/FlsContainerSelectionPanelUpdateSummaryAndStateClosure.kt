/*
 * Calls panel.updateSummary and then panel.updateEnabledState, in that order, each time it is
 * invoked.
 */
package io.caltanix.intellij.ui.panels

internal class FlsContainerSelectionPanelUpdateSummaryAndStateClosure(private val panel: FlsContainerSelectionPanel) : () -> Unit {
        override fun invoke() {
            panel.updateSummary()
            panel.updateEnabledState()
        }
    }
