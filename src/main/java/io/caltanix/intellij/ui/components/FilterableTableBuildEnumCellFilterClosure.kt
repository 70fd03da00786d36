package io.caltanix.intellij.ui.components

/**
 * Reads the raw value of a row's enum column (`spec.value(row)`).
 */
class FilterableTableBuildEnumCellFilterClosure(private val spec: EnumColumn) : (FilterableTable.Prepared) -> Any? {
    override fun invoke(it: FilterableTable.Prepared): Any? = spec.value(it.row)
}
