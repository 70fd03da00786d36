package io.caltanix.intellij.ui.components

class FilterableTableBuildFilterCellCheckBoxClosure3<T>(private val table: FilterableTable<T>) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
