/*
 * Maps each selection-filter state to a bundle key and resolves that key through
 * CaltanixBundle.message to get the label.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.TriState

/**
 * Localized label for a selection-filter [TriState].
 */
internal object FilterableDifferenceTableSelectFilterTooltipClosure : (TriState) -> String {
    /**
     * The when is exhaustive over the three TriState values, so a new enum value fails to compile
     * here until it gets a key.
     */
    override fun invoke(state: TriState): String =
        when (state) {
            TriState.OFF -> "review.filter.select.off"
            TriState.SELECTED_ONLY -> "review.filter.select.selected"
            TriState.UNSELECTED_ONLY -> "review.filter.select.unselected"
        }.let(CaltanixBundle::message)
}
