/*
 * Provides a shared no-argument callback whose invoke does nothing.
 */
package io.caltanix.intellij.ui.components

object FilterableTableSelectionChangedClosure : () -> Unit {
    override fun invoke() {
    }
}
