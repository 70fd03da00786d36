package io.caltanix.intellij.ui.components

/**
 * Reads [SelectColumn.isSelected] for a row.
 */
class FilterableTableBuildFilterCellFilterClosure(private val spec: TableColumnSpec) : (FilterableTable.Prepared) -> Boolean {
    override fun invoke(it: FilterableTable.Prepared): Boolean = (spec as SelectColumn).isSelected(it.row)
}
