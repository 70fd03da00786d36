package io.caltanix.intellij.ui.components

class FilterableTableBuildFilterCellFilterClosure2(private val index: Int) : (FilterableTable.Prepared) -> String {
    override fun invoke(it: FilterableTable.Prepared): String = it.lower[index].orEmpty()
}
