package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * Forwards an activated row's key to the table's [FilterableDifferenceTable.rowActivated]
 * listener.
 */
internal class FilterableDifferenceTableClosure15x1x1(
    private val table: FilterableDifferenceTable,
) : (FieldDifference) -> Unit {
    override fun invoke(it: FieldDifference) {
        table.rowActivated(it.key)
    }
}
