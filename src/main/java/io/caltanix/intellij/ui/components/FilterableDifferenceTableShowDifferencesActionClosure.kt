package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * Forwards an activated row's key to the table's [FilterableDifferenceTable.rowActivated]
 * listener.
 */
internal class FilterableDifferenceTableShowDifferencesActionClosure(
    private val table: FilterableDifferenceTable,
) : (FieldDifference) -> Unit {
    /**
     * Activation forwards only the row key; the rest of the difference is dropped.
     */
    override fun invoke(difference: FieldDifference) {
        table.rowActivated(difference.key)
    }
}
