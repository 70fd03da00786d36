/*
 * Reports whether a finding is in the panel's selectedFindings, read on every call.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal class TargetHealthPanelFindingSelectedClosure(private val panel: TargetHealthPanel) : (TargetHealthFinding) -> Boolean {
    override fun invoke(finding: TargetHealthFinding): Boolean {
        // Membership depends on how findings compare as equal.
        return panel.selectedFindings.contains(finding)
    }
}
