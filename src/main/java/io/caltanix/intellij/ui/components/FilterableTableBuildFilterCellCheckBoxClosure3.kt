package io.caltanix.intellij.ui.components

class FilterableTableBuildFilterCellCheckBoxClosure3(private val table: FilterableTable) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
