/*
 * Gives the change kind of a field difference, as a stateless function object that reads
 * FieldDifference.change.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.ChangeKind
import io.caltanix.intellij.ui.model.FieldDifference

internal object FilterableDifferenceTableChangeKindClosure : (FieldDifference) -> ChangeKind {
    override fun invoke(difference: FieldDifference) = difference.change
}
