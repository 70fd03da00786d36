package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate

internal class ApexTestSelectionPanelCandidateTableClosure2(
    private val panel: ApexTestSelectionPanel
) : (ApexTestCandidate, Boolean) -> Unit {
    override fun invoke(row: ApexTestCandidate, value: Boolean) {
        if (value) panel.selectedTests.add(row.name) else panel.selectedTests.remove(row.name)
    }
}
