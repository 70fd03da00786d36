package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

// Header checkbox: (de)selects only the visible rows that can be fixed.
internal class TargetHealthPanelSelectAllVisibleFindingsClosure(private val panel: TargetHealthPanel) : (List<TargetHealthFinding>, Boolean) -> Unit {
    override fun invoke(visible: List<TargetHealthFinding>, on: Boolean) {
        // Unfixable findings keep their state, so clearing can leave a selected unfixable row
        // selected.
        visible.filter(TargetHealthFinding::fixable).forEach { if (on) panel.selectedFindings.add(it) else panel.selectedFindings.remove(it) }
    }
}
