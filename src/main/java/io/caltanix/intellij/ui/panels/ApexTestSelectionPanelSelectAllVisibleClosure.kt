/*
 * Checks or unchecks all the given rows at once by adding their names to, or removing them from,
 * the panel's selectedTests.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate

internal class ApexTestSelectionPanelSelectAllVisibleClosure(
    private val panel: ApexTestSelectionPanel
) : (List<ApexTestCandidate>, Boolean) -> Unit {
    override fun invoke(visible: List<ApexTestCandidate>, checked: Boolean) {
        for (row in visible) {
            // Rows not passed in keep their current state.
            if (checked) panel.selectedTests.add(row.name) else panel.selectedTests.remove(row.name)
        }
    }
}
