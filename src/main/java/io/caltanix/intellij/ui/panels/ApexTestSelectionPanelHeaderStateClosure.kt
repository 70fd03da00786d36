/*
 * Computes the header checkbox state for the rows it is given by delegating to the panel's
 * headerStateFor.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.model.ApexTestCandidate

internal class ApexTestSelectionPanelHeaderStateClosure(
    private val panel: ApexTestSelectionPanel
) : (List<ApexTestCandidate>) -> HeaderSelectionState {
    override fun invoke(visible: List<ApexTestCandidate>): HeaderSelectionState = panel.headerStateFor(visible)
}
