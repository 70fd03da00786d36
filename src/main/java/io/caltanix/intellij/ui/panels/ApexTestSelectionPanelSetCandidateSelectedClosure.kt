/*
 * Keeps the panel's selectedTests in step with a candidate's checkbox: a true selected adds the
 * candidate's name, and false removes it.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate

internal class ApexTestSelectionPanelSetCandidateSelectedClosure(
    private val panel: ApexTestSelectionPanel
) : (ApexTestCandidate, Boolean) -> Unit {
    override fun invoke(row: ApexTestCandidate, selected: Boolean) {
        if (selected) panel.selectedTests.add(row.name) else panel.selectedTests.remove(row.name)
    }
}
