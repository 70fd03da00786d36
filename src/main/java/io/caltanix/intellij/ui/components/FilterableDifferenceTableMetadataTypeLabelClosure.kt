/*
 * Turns a difference's key metadata type into its display label through metadataTypeLabel, as a
 * stateless function object.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.FieldDifference

internal object FilterableDifferenceTableMetadataTypeLabelClosure : (FieldDifference) -> String {
    override fun invoke(difference: FieldDifference) = metadataTypeLabel(difference.key.metadataType)
}
