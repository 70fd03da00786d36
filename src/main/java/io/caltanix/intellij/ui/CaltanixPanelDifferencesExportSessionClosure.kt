/*
 * Sends the selected component keys to the panel's exportSessionFromReview, so the caller needs no
 * panel reference.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.ComponentKey

internal class CaltanixPanelDifferencesExportSessionClosure(private val panel: CaltanixPanel) : (Set<ComponentKey>) -> Unit {
    override fun invoke(selected: Set<ComponentKey>) {
        panel.exportSessionFromReview(selected)
    }
}
