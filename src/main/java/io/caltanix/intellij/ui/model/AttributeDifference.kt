/*
 * Holds one named attribute's source and target values, either of which may be null.
 */
package io.caltanix.intellij.ui.model

data class AttributeDifference(
    val displayName: String,
    val sourceValue: String?,
    val targetValue: String?,
)
