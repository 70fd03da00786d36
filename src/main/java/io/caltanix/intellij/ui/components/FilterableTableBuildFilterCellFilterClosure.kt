package io.caltanix.intellij.ui.components

/**
 * Reads [SelectColumn.isSelected] for a row.
 */
internal class FilterableTableBuildFilterCellFilterClosure<T>(private val spec: TableColumnSpec<T>) : (FilterableTable.Prepared<T>) -> Boolean {
    override fun invoke(it: FilterableTable.Prepared<T>): Boolean = (spec as SelectColumn<T>).isSelected(it.row)
}
