package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * [FilterableDifferenceTable.actionabilityTooltip] adapter for the
 * actionability tooltip lookup.
 */
internal class FilterableDifferenceTableClosure7(
    private val receiver: FilterableDifferenceTable,
) : (FieldDifference) -> String? {
    override fun invoke(p1: FieldDifference): String? =
        receiver.actionabilityTooltip(p1)
}
