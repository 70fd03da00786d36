/*
 * Row-actions function that returns an empty list for every row, null included.
 */
package io.caltanix.intellij.ui.components

object FilterableTableRowActionsClosure : (Any?) -> List<Nothing> {
    override fun invoke(row: Any?): List<Nothing> = emptyList()
}
