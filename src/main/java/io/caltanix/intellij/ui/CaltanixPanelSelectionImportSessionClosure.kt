/*
 * A no-argument callback that starts the panel's session import by direct forwarding.
 */
package io.caltanix.intellij.ui

/**
 * Method reference: `panel::importSession` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelSelectionImportSessionClosure(private val panel: CaltanixPanel) : () -> Unit {
    override fun invoke() {
        panel.importSession()
    }
}
