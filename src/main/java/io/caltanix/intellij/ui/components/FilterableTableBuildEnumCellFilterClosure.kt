package io.caltanix.intellij.ui.components

/**
 * Reads the raw value of a row's enum column (`spec.value(row)`).
 */
internal class FilterableTableBuildEnumCellFilterClosure<T>(private val spec: EnumColumn<T, *>) : (FilterableTable.Prepared<T>) -> Any? {
    /**
     * The column's value type is star-projected, so the raw value can only be returned as Any?.
     */
    override fun invoke(prepared: FilterableTable.Prepared<T>): Any? = spec.value(prepared.row)
}
