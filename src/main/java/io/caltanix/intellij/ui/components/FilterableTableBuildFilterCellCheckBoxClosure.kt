package io.caltanix.intellij.ui.components

class FilterableTableBuildFilterCellCheckBoxClosure<T>(private val table: FilterableTable<T>) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
