/*
 * Reports whether a choice is selected by checking whether the panel's selectedContainers contains
 * it, so the answer follows the panel's current state.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal class FlsContainerSelectionPanelContainerSelectedClosure(private val panel: FlsContainerSelectionPanel) : (FlsContainerChoice) -> Boolean {
        override fun invoke(choice: FlsContainerChoice): Boolean = panel.selectedContainers.contains(choice)
    }
