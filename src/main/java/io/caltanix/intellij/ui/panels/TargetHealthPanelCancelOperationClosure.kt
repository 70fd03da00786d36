/*
 * A cancel callback that does nothing when invoked.
 */
package io.caltanix.intellij.ui.panels

internal object TargetHealthPanelCancelOperationClosure : () -> Unit {
    override fun invoke() {}
}
