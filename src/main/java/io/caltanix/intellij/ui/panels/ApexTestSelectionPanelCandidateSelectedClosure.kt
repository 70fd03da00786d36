/*
 * Checked-state function: a row counts as selected when the panel's selectedTests contains its
 * name, so rows with equal names share one state.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate

internal class ApexTestSelectionPanelCandidateSelectedClosure(
    private val panel: ApexTestSelectionPanel
) : (ApexTestCandidate) -> Boolean {
    override fun invoke(row: ApexTestCandidate): Boolean = panel.selectedTests.contains(row.name)
}
