/*
 * Returns a finding's label field, used as the record label text.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal object TargetHealthPanelRecordLabelClosure : (TargetHealthFinding) -> String {
    override fun invoke(finding: TargetHealthFinding): String {
        return finding.label
    }
}
