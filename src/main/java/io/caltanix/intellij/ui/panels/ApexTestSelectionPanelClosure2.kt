package io.caltanix.intellij.ui.panels

internal class ApexTestSelectionPanelClosure2(
    private val panel: ApexTestSelectionPanel
) : () -> Unit {
    override fun invoke() {
        panel.updateSummary()
        panel.updateEnabledState()
    }
}
