/*
 * Holds a FilterableDifferenceTable so that it can be passed as a plain function; each call hands
 * the visible rows to headerStateFor and returns its header selection state unchanged.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * [FilterableDifferenceTable.headerStateFor] adapter.
 */
internal class FilterableDifferenceTableHeaderStateClosure(
    private val table: FilterableDifferenceTable,
) : (List<FieldDifference>) -> HeaderSelectionState {
    override fun invoke(visible: List<FieldDifference>): HeaderSelectionState =
        table.headerStateFor(visible)
}
