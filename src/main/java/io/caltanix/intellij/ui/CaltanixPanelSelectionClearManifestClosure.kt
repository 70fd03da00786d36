/*
 * A no-argument callback that clears the panel's manifest by forwarding the call directly.
 */
package io.caltanix.intellij.ui

/**
 * Method reference: `panel::clearManifest` → `() -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelSelectionClearManifestClosure(private val panel: CaltanixPanel) : () -> Unit {
    override fun invoke() {
        panel.clearManifest()
    }
}
