package io.caltanix.intellij.ui.panels

internal class FlsContainerSelectionPanelClosure2(private val panel: FlsContainerSelectionPanel) : () -> Unit {
        override fun invoke() {
            panel.updateSummary()
            panel.updateEnabledState()
        }
    }
