/*
 * Picks the localized tooltip for the select filter's three-state control by mapping each TriState
 * value to its own message key. Because the when has no else branch, any new enum constant fails
 * to compile until it gets a key.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.TriState

internal object OrgObjectSelectionPanelSelectFilterTooltipClosure : (TriState) -> String {

    override fun invoke(state: TriState) : String = CaltanixBundle.message(when (state) {
        TriState.OFF -> "selection.filter.select.off"
        TriState.SELECTED_ONLY -> "selection.filter.select.selected"
        TriState.UNSELECTED_ONLY -> "selection.filter.select.unselected"
    })

}
