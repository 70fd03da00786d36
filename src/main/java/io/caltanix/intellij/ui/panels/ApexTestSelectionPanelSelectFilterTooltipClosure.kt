/*
 * Gives the tooltip text for the Select column filter in each TriState, read from the
 * CaltanixBundle resource bundle.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.TriState

internal object ApexTestSelectionPanelSelectFilterTooltipClosure : (TriState) -> String {
    /**
     * The when is exhaustive, so adding a TriState value without a case here fails to compile.
     */
    override fun invoke(state: TriState): String = when (state) {
        TriState.OFF -> CaltanixBundle.message("apexTests.filter.select.off")
        TriState.SELECTED_ONLY -> CaltanixBundle.message("apexTests.filter.select.selected")
        TriState.UNSELECTED_ONLY -> CaltanixBundle.message("apexTests.filter.select.unselected")
    }
}
