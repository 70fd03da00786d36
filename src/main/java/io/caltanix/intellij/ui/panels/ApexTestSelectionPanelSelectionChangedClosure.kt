/*
 * After a selection change, refreshes the panel's summary first and then its enabled state.
 */
package io.caltanix.intellij.ui.panels

internal class ApexTestSelectionPanelSelectionChangedClosure(
    private val panel: ApexTestSelectionPanel
) : () -> Unit {
    override fun invoke() {
        panel.updateSummary()
        panel.updateEnabledState()
    }
}
