package io.caltanix.intellij.ui.components

import com.intellij.ui.components.JBTextField

import io.caltanix.intellij.ui.model.FreeTextContains

/**
 * Copies the text of the field into the `query` of a [FreeTextContains] filter.
 */
class FilterableTableBuildFilterCellClosure(private val filter: FreeTextContains, private val field: JBTextField) : () -> Unit {
    override fun invoke() {
        filter.query = field.text
    }
}
