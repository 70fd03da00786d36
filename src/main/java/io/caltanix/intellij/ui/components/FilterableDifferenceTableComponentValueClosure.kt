/*
 * Returns the name of a difference's key, as a stateless function object.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

internal object FilterableDifferenceTableComponentValueClosure : (FieldDifference) -> String {
    override fun invoke(difference: FieldDifference) = difference.key.name
}
