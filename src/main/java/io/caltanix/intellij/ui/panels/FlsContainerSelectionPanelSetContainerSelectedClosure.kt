/*
 * Mirrors a container's checked state into the panel's selectedContainers, adding the whole choice
 * when it is selected and removing it when it is cleared, so removal depends on how the choice
 * compares for equality.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal class FlsContainerSelectionPanelSetContainerSelectedClosure(private val panel: FlsContainerSelectionPanel) : (FlsContainerChoice, Boolean) -> Unit {
        override fun invoke(row: FlsContainerChoice, selected: Boolean) {
            if (selected) panel.selectedContainers.add(row) else panel.selectedContainers.remove(row)
        }
    }
