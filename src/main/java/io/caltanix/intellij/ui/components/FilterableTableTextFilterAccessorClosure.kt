/*
 * Reads entry index of the prepared row's lower list for text filtering, turning a null entry into
 * ""; an index outside the list throws.
 */
package io.caltanix.intellij.ui.components

internal class FilterableTableTextFilterAccessorClosure<T>(private val index: Int) : (FilterableTable.Prepared<T>) -> String {
    override fun invoke(prepared: FilterableTable.Prepared<T>): String = prepared.lower[index].orEmpty()
}
