/*
 * Returns a finding's list of record ids as it is, without filtering it.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal object TargetHealthPanelRecordIdsClosure : (TargetHealthFinding) -> List<String> {
    override fun invoke(finding: TargetHealthFinding): List<String> {
        return finding.recordIds
    }
}
