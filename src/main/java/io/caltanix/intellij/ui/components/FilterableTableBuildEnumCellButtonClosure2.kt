package io.caltanix.intellij.ui.components

class FilterableTableBuildEnumCellButtonClosure2<T>(private val table: FilterableTable<T>) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
