package io.caltanix.intellij.ui.components

/**
 * Reads the boolean value of a row's [BoolColumn] (`spec.value(row)`).
 */
class FilterableTableBuildFilterCellFilterClosure3(private val spec: TableColumnSpec) : (FilterableTable.Prepared) -> Boolean {
    override fun invoke(it: FilterableTable.Prepared): Boolean = (spec as BoolColumn).value(it.row)
}
