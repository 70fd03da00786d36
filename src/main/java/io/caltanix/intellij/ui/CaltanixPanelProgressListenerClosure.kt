/*
 * Delivers each progress update it receives directly to the panel's acceptProgress method.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.ProgressUpdate

internal class CaltanixPanelProgressListenerClosure(private val panel: CaltanixPanel) : (ProgressUpdate) -> Unit {
    override fun invoke(update: ProgressUpdate) {
        panel.acceptProgress(update)
    }
}
