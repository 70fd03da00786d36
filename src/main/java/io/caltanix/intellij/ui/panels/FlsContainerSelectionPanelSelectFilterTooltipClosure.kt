/*
 * Picks the select-filter tooltip for each TriState, loading every text from CaltanixBundle: OFF,
 * SELECTED_ONLY and UNSELECTED_ONLY each have their own message key. The when covers every
 * TriState, so a new state needs a new branch.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.TriState

internal object FlsContainerSelectionPanelSelectFilterTooltipClosure : (TriState) -> String {
        override fun invoke(state: TriState) = when (state) {
            TriState.OFF -> CaltanixBundle.message("flsContainers.filter.select.off")
            TriState.SELECTED_ONLY -> CaltanixBundle.message("flsContainers.filter.select.selected")
            TriState.UNSELECTED_ONLY -> CaltanixBundle.message("flsContainers.filter.select.unselected")
        }
    }
