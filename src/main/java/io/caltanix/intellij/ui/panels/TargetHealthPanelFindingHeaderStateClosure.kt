/*
 * Computes the header checkbox state for the visible findings by passing them to the panel's
 * headerStateFor.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.model.TargetHealthFinding

/**
 * Keeps the panel reference, so each call uses the panel's state at that moment.
 */
internal class TargetHealthPanelFindingHeaderStateClosure(private val panel: TargetHealthPanel) : (List<TargetHealthFinding>) -> HeaderSelectionState {
    override fun invoke(visible: List<TargetHealthFinding>): HeaderSelectionState {
        return panel.headerStateFor(visible)
    }
}
