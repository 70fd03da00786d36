/*
 * Forwards a repoId and component key to the panel's revertEdit, with no checks of its own.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.ComponentKey

internal class CaltanixPanelDifferencesRevertEditClosure(private val panel: CaltanixPanel) :
    (Long, ComponentKey) -> Unit {
    override fun invoke(repoId: Long, key: ComponentKey) {
        panel.revertEdit(repoId, key)
    }
}
