/*
 * Selectability predicate for candidate rows that accepts every row.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ApexTestCandidate

internal object ApexTestSelectionPanelCandidateSelectableClosure : (ApexTestCandidate) -> Boolean {
    /**
     * The row argument is ignored.
     */
    override fun invoke(@Suppress("unused") row: ApexTestCandidate) = true
}
