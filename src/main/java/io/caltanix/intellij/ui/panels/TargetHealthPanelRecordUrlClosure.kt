/*
 * Builds a record URL from the panel's current target base URL and a record id, or returns null.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal class TargetHealthPanelRecordUrlClosure(private val panel: TargetHealthPanel) : (TargetHealthFinding, String) -> String? {
    override fun invoke(finding: TargetHealthFinding, id: String): String? {
        // The finding is not used; only the id changes between calls.
        return panel.recordUrl(panel.targetBaseUrlOf(), id)
    }
}
