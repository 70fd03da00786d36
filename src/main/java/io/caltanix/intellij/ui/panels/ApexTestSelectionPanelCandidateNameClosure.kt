/*
 * Stateless function object that maps an Apex test candidate row to its name.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate

internal object ApexTestSelectionPanelCandidateNameClosure : (ApexTestCandidate) -> String {
    override fun invoke(row: ApexTestCandidate): String = row.name
}
