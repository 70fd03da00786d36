/*
 * Shows a TriStateSelect filter as a centered checkbox; each click cycles the filter, restyles the
 * box from it, then calls onChange.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.TriState
import io.caltanix.intellij.ui.model.TriStateSelect

import javax.swing.JCheckBox
import javax.swing.SwingConstants

/** Header checkbox that cycles a [TriStateSelect] filter on each click. */
class TriStateFilterCheckBox(
    private val filter: TriStateSelect,
    private val tooltipFor: (TriState) -> String,
    private val onChange: () -> Unit
) : JCheckBox() {

    init {
        isOpaque = false
        horizontalAlignment = SwingConstants.CENTER
        syncFromFilter()
        addActionListener {
            filter.cycle()
            // Syncing before onChange means listeners see the box already matching the new state.
            syncFromFilter()
            onChange()
        }
    }

    fun syncFromFilter() {
        isSelected = filter.state == TriState.SELECTED_ONLY
        // OFF gets the indeterminate mark, and any other state clears it, so only isSelected tells
        // those states apart.
        putClientProperty("JButton.selectedState", if (filter.state == TriState.OFF) "indeterminate" else null)
        toolTipText = tooltipFor(filter.state)
    }
}
