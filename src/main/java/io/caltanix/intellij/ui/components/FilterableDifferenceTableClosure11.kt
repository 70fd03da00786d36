package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

internal object FilterableDifferenceTableClosure11 : (FieldDifference) -> String {
    override fun invoke(it: FieldDifference) = it.key.name
}
