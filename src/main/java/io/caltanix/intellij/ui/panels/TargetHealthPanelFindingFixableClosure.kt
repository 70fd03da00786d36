/*
 * Reads a finding's fixable flag, giving the panel a Boolean predicate over findings.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal object TargetHealthPanelFindingFixableClosure : (TargetHealthFinding) -> Boolean {
    override fun invoke(finding: TargetHealthFinding): Boolean {
        return finding.fixable
    }
}
