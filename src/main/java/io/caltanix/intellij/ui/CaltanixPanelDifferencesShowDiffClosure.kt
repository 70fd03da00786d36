/*
 * Passes a repoId and component key to the panel's showDiff, with no checks or transformation.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.ComponentKey

internal class CaltanixPanelDifferencesShowDiffClosure(private val panel: CaltanixPanel) :
    (Long, ComponentKey) -> Unit {
    override fun invoke(repoId: Long, key: ComponentKey) {
        panel.showDiff(repoId, key)
    }
}
