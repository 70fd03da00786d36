/*
 * Callback accepting any row, null included, that does nothing when invoked.
 */
package io.caltanix.intellij.ui.components

object FilterableTableRowActivatedClosure : (Any?) -> Unit {
    override fun invoke(row: Any?) {
    }
}
