/*
 * Export callback that takes a set of strings and ignores it, so calling it has no effect.
 */
package io.caltanix.intellij.ui.panels

internal object ApexTestSelectionPanelExportSessionClosure : (Set<String>) -> Unit {
    override fun invoke(@Suppress("unused") selection: Set<String>) {
        // Ignores the export request.
    }
}
