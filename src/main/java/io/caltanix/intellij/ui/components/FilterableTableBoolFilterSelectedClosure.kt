package io.caltanix.intellij.ui.components

/**
 * Reads the boolean value of a row's [BoolColumn] (`spec.value(row)`).
 */
internal class FilterableTableBoolFilterSelectedClosure<T>(private val spec: TableColumnSpec<T>) : (FilterableTable.Prepared<T>) -> Boolean {
    override fun invoke(prepared: FilterableTable.Prepared<T>): Boolean = (spec as BoolColumn<T>).value(prepared.row)
}
