package io.caltanix.intellij.ui.components

class FilterableTableBuildFilterCellCheckBoxClosure(private val table: FilterableTable) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
