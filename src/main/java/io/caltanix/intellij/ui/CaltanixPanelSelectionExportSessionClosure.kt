/*
 * Passes the selected string set unchanged to the panel's session export from selection, as a
 * one-argument callback.
 */
package io.caltanix.intellij.ui

/**
 * Method reference: `panel::exportSessionFromSelection` → `(Set<String>) -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelSelectionExportSessionClosure(private val panel: CaltanixPanel) : (Set<String>) -> Unit {
    override fun invoke(selected: Set<String>) {
        panel.exportSessionFromSelection(selected)
    }
}
