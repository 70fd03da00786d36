package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

// Header select-all: applies to the given visible rows. Only selectable rows are touched.
internal class FlsContainerSelectionPanelContainerTableClosure3(private val panel: FlsContainerSelectionPanel) :
        (List<FlsContainerChoice>, Boolean) -> Unit {
        override fun invoke(visible: List<FlsContainerChoice>, on: Boolean) {
            visible.filter { it.selectable }.forEach { row ->
                if (on) panel.selectedContainers.add(row) else panel.selectedContainers.remove(row)
            }
        }
    }
