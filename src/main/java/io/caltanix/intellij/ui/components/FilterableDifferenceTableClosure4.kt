package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * [FilterableDifferenceTable.headerStateFor] adapter.
 */
internal class FilterableDifferenceTableClosure4(
    private val receiver: FilterableDifferenceTable,
) : (List<FieldDifference>) -> HeaderSelectionState {
    override fun invoke(p1: List<FieldDifference>): HeaderSelectionState =
        receiver.headerStateFor(p1)
}
