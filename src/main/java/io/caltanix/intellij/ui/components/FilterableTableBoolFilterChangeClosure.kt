/*
 * Forwards a boolean filter's change callback to the owning table's onUserFilterChanged.
 */
package io.caltanix.intellij.ui.components

class FilterableTableBoolFilterChangeClosure<T>(private val table: FilterableTable<T>) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
