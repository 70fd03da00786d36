/*
 * No-op callback: invoking it does nothing and returns Unit.
 */
package io.caltanix.intellij.ui.panels

internal object ResultsPanelExportSessionClosure : () -> Unit {
    override fun invoke() = Unit
}
