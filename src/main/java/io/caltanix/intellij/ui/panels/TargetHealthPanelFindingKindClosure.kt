/*
 * Returns a finding's kind as the raw TargetHealthFindingKind value; the kind display closure maps
 * it to text through kindLabel.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding
import io.caltanix.intellij.ui.model.TargetHealthFindingKind

internal object TargetHealthPanelFindingKindClosure : (TargetHealthFinding) -> TargetHealthFindingKind {
    override fun invoke(finding: TargetHealthFinding): TargetHealthFindingKind {
        return finding.kind
    }
}
