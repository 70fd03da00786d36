/*
 * Turns a finding into display text by passing its kind to the panel's kindLabel.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

internal class TargetHealthPanelKindDisplayClosure(private val panel: TargetHealthPanel) : (TargetHealthFinding) -> String {
    override fun invoke(finding: TargetHealthFinding): String {
        return panel.kindLabel(finding.kind)
    }
}
