/*
 * Adds a finding to the panel's selectedFindings or removes it, based on the checkbox value.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal class TargetHealthPanelSetFindingSelectedClosure(private val panel: TargetHealthPanel) : (TargetHealthFinding, Boolean) -> Unit {
    override fun invoke(row: TargetHealthFinding, on: Boolean) {
        // Unlike the header checkbox path, this makes no fixable check.
        if (on) panel.selectedFindings.add(row) else panel.selectedFindings.remove(row)
    }
}
