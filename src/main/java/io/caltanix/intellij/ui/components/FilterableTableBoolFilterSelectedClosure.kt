package io.caltanix.intellij.ui.components

/**
 * Reads the boolean value of a row's [BoolColumn] (`spec.value(row)`).
 */
internal class FilterableTableBoolFilterSelectedClosure<T>(private val spec: BoolColumn<T>) : (FilterableTable.Prepared<T>) -> Boolean {
    /**
     * Reads the raw row, not the prepared lowercase text values.
     */
    override fun invoke(prepared: FilterableTable.Prepared<T>): Boolean = spec.value(prepared.row)
}
