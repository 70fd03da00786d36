package io.caltanix.intellij.ui.components

/**
 * Reads the boolean value of a row's [BoolColumn] (`spec.value(row)`).
 */
internal class FilterableTableBuildFilterCellFilterClosure3<T>(private val spec: TableColumnSpec<T>) : (FilterableTable.Prepared<T>) -> Boolean {
    override fun invoke(it: FilterableTable.Prepared<T>): Boolean = (spec as BoolColumn<T>).value(it.row)
}
