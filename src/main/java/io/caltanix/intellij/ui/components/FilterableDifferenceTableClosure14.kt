package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * [FieldDifference] adapter for the [FilterableDifferenceTable.diffCellText] rendering helper.
 */
internal class FilterableDifferenceTableClosure14(
    private val receiver: FilterableDifferenceTable,
) : (FieldDifference) -> String {
    override fun invoke(p1: FieldDifference): String =
        receiver.diffCellText(p1)
}
