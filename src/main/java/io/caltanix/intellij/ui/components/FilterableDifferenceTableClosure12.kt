package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.ChangeKind
import io.caltanix.intellij.ui.model.FieldDifference

internal object FilterableDifferenceTableClosure12 : (FieldDifference) -> ChangeKind {
    override fun invoke(it: FieldDifference) = it.change
}
