/*
 * Looks up bundle message review.filter.multiSelect.label with title and count as its arguments,
 * returning the formatted label.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.CaltanixBundle

object FilterableTableEnumFilterLabelFormatClosure : (String, Int) -> String {
    override fun invoke(title: String, count: Int): String =
        CaltanixBundle.message("review.filter.multiSelect.label", title, count)
}
