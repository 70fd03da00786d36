/*
 * Carries source and target texts and labels; the two metadata texts default to null when omitted.
 */
package io.caltanix.intellij.ui.model

data class ComponentSourceResult(
    val sourceText: String?,
    val targetText: String?,
    val sourceLabel: String,
    val targetLabel: String,
    val sourceMetadataText: String? = null,
    val targetMetadataText: String? = null,
)
