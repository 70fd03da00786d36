/*
 * Lets the table's diffCellText helper be passed as a column's text function; each call delegates
 * to the wrapped table and returns its text unchanged.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * [FieldDifference] adapter for the [FilterableDifferenceTable.diffCellText] rendering helper.
 */
internal class FilterableDifferenceTableDiffColumnTextClosure(
    private val table: FilterableDifferenceTable,
) : (FieldDifference) -> String {
    override fun invoke(difference: FieldDifference): String =
        table.diffCellText(difference)
}
