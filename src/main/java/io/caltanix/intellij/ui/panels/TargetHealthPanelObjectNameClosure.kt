/*
 * Returns a finding's object name as it is, with no formatting applied.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal object TargetHealthPanelObjectNameClosure : (TargetHealthFinding) -> String {
    override fun invoke(finding: TargetHealthFinding): String {
        return finding.objectName
    }
}
