/*
 * Adapts a listener that takes a ComponentKey so it can be called with a FieldDifference, passing
 * on only the difference's key.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.FieldDifference

internal class FilterableDifferenceTableAddRowActivationListenerClosure(
    private val listener: (ComponentKey) -> Unit,
) : (FieldDifference) -> Unit {
    override fun invoke(difference: FieldDifference) {
        listener(difference.key)
    }
}
