/*
 * Maps a candidate row to display text by passing its origin to the panel's originLabel.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate

internal class ApexTestSelectionPanelOriginLabelClosure(
    private val panel: ApexTestSelectionPanel
) : (ApexTestCandidate) -> String {
    override fun invoke(row: ApexTestCandidate): String = panel.originLabel(row.origin)
}
