/*
 * Passes the selected string set straight through to the panel's exportSessionFromTests as a
 * callback.
 */
package io.caltanix.intellij.ui

internal class CaltanixPanelApexTestSelectionExportSessionClosure(private val panel: CaltanixPanel) : (Set<String>) -> Unit {
    override fun invoke(selected: Set<String>) {
        panel.exportSessionFromTests(selected)
    }
}
