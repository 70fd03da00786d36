package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * Forwards a reverted row's key to the table's [FilterableDifferenceTable.revertEdit]
 * listener.
 */
internal class FilterableDifferenceTableRevertEditActionClosure(
    private val table: FilterableDifferenceTable,
) : (FieldDifference) -> Unit {
    /**
     * Only the row key is forwarded; other difference fields are dropped.
     */
    override fun invoke(difference: FieldDifference) {
        table.revertEdit(difference.key)
    }
}
