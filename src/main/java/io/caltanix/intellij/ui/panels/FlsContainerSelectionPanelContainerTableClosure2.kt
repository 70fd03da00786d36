package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal class FlsContainerSelectionPanelContainerTableClosure2(private val panel: FlsContainerSelectionPanel) : (FlsContainerChoice, Boolean) -> Unit {
        override fun invoke(row: FlsContainerChoice, on: Boolean) {
            if (on) panel.selectedContainers.add(row) else panel.selectedContainers.remove(row)
        }
    }
