/*
 * Relays a chosen FLS mode to the panel's applyScenarioFlsMode, holding only the panel reference.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.FlsMode

internal class CaltanixPanelDifferencesApplyScenarioFlsModeClosure(private val panel: CaltanixPanel) : (FlsMode) -> Unit {
    override fun invoke(mode: FlsMode) {
        panel.applyScenarioFlsMode(mode)
    }
}
