/*
 * Exposes the panel's session export from results as a no-argument callback that simply forwards
 * the call.
 */
package io.caltanix.intellij.ui

/**
 * Method reference: `panel::exportSessionFromResults` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelResultsExportSessionClosure(private val panel: CaltanixPanel) : () -> Unit {
    override fun invoke() {
        panel.exportSessionFromResults()
    }
}
