package io.caltanix.intellij.ui.components

internal class FilterableTableBuildFilterCellFilterClosure2<T>(private val index: Int) : (FilterableTable.Prepared<T>) -> String {
    override fun invoke(it: FilterableTable.Prepared<T>): String = it.lower[index].orEmpty()
}
