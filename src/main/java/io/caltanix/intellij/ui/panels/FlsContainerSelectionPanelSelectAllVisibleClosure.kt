package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

// Header select-all: applies to the given visible rows. Only selectable rows are touched.
internal class FlsContainerSelectionPanelSelectAllVisibleClosure(private val panel: FlsContainerSelectionPanel) :
        (List<FlsContainerChoice>, Boolean) -> Unit {
        override fun invoke(visible: List<FlsContainerChoice>, selected: Boolean) {
            // Unselectable rows keep their state either way, so an already selected blocked row
            // stays selected after clearing.
            visible.filter { it.selectable }.forEach { row ->
                if (selected) panel.selectedContainers.add(row) else panel.selectedContainers.remove(row)
            }
        }
    }
