/*
 * Callback that only calls onUserFilterChanged on the table it was built with.
 */
package io.caltanix.intellij.ui.components

class FilterableTableEnumFilterChangeClosure<T>(private val table: FilterableTable<T>) : () -> Unit {
    override fun invoke() {
        table.onUserFilterChanged()
    }
}
