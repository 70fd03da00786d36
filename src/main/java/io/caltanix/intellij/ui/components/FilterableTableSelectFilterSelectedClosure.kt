/*
 * Tells whether a prepared row counts as selected by passing the row it wraps to the column spec's
 * isSelected, so the filter needs no other state.
 */
package io.caltanix.intellij.ui.components

/**
 * Reads [SelectColumn.isSelected] for a row.
 */
internal class FilterableTableSelectFilterSelectedClosure<T>(private val spec: SelectColumn<T>) : (FilterableTable.Prepared<T>) -> Boolean {
    override fun invoke(prepared: FilterableTable.Prepared<T>): Boolean = spec.isSelected(prepared.row)
}
