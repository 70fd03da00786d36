package io.caltanix.intellij.ui.model

/**
 * Backs the "Select" column filter. [cycle] moves [state] through
 * Off → Selected only → Unselected only → Off, and [accepts] tells whether a row
 * with the given checkbox state passes the filter.
 */
class TriStateSelect : ColumnFilter {
    var state: TriState = TriState.OFF

    override val isActive: Boolean get() = state != TriState.OFF

    fun accepts(isSelected: Boolean): Boolean = when (state) {
        TriState.OFF -> true
        TriState.SELECTED_ONLY -> isSelected
        TriState.UNSELECTED_ONLY -> !isSelected
    }

    /** Advances to the next state in the Off → Selected only → Unselected only cycle. */
    fun cycle() {
        state = when (state) {
            TriState.OFF -> TriState.SELECTED_ONLY
            TriState.SELECTED_ONLY -> TriState.UNSELECTED_ONLY
            TriState.UNSELECTED_ONLY -> TriState.OFF
        }
    }
}
