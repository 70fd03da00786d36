/*
 * Wraps a table so its actionability tooltip lookup can be passed as a plain function value; a
 * null tooltip passes through unchanged.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

/**
 * [FilterableDifferenceTable.actionabilityTooltip] adapter for the
 * actionability tooltip lookup.
 */
internal class FilterableDifferenceTableActionabilityTooltipClosure(
    private val table: FilterableDifferenceTable,
) : (FieldDifference) -> String? {
    override fun invoke(difference: FieldDifference): String? =
        table.actionabilityTooltip(difference)
}
