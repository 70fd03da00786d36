/*
 * Adapts the panel's session export from container choices into a one-argument callback, passing
 * the chosen set through unchanged.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.FlsContainerChoice

/**
 * Method reference: `panel::exportSessionFromContainers` → `(Set<FlsContainerChoice>) -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelFlsContainerSelectionExportSessionClosure(private val panel: CaltanixPanel) : (Set<FlsContainerChoice>) -> Unit {
    override fun invoke(containers: Set<FlsContainerChoice>) {
        panel.exportSessionFromContainers(containers)
    }
}
