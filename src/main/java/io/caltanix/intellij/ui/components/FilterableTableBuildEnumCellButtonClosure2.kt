package io.caltanix.intellij.ui.components

class FilterableTableBuildEnumCellButtonClosure2(private val table: FilterableTable) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
