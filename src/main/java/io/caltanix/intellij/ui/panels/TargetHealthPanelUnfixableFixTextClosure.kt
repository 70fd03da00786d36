package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.TargetHealthFinding

// Fix text is shown only for findings that cannot be fixed automatically.
internal object TargetHealthPanelUnfixableFixTextClosure : (TargetHealthFinding) -> String? {
    override fun invoke(finding: TargetHealthFinding): String? {
        // Fixable findings give null, so no fix text appears for them.
        return if (finding.fixable) null else finding.fix
    }
}
