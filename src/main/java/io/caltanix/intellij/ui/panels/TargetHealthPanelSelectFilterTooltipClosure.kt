/*
 * Maps each of the three selection-filter states to its tooltip text, looked up by key in
 * CaltanixBundle.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.TriState

internal object TargetHealthPanelSelectFilterTooltipClosure : (TriState) -> String {
    /**
     * The when has no else branch, so a new TriState value will not compile until it is given a
     * key here.
     */
    override fun invoke(state: TriState): String = CaltanixBundle.message(
        when (state) {
            TriState.OFF -> "targetHealth.filter.select.off"
            TriState.SELECTED_ONLY -> "targetHealth.filter.select.selected"
            TriState.UNSELECTED_ONLY -> "targetHealth.filter.select.unselected"
        },
    )
}
