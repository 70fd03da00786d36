package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

internal object FilterableDifferenceTableClosure9 : (FieldDifference) -> String {
    override fun invoke(it: FieldDifference) = metadataTypeLabel(it.key.metadataType)
}
