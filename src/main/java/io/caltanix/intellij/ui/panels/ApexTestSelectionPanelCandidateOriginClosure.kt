/*
 * Stateless function object returning the TestOrigin of a test candidate row, unchanged.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate
import io.caltanix.intellij.ui.model.TestOrigin

internal object ApexTestSelectionPanelCandidateOriginClosure : (ApexTestCandidate) -> TestOrigin {
    override fun invoke(row: ApexTestCandidate): TestOrigin = row.origin
}
