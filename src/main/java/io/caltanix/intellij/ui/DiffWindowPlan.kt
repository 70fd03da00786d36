/*
 * Immutable pair of flags, sidecar and body, compared by value as a data class.
 */
package io.caltanix.intellij.ui

data class DiffWindowPlan(
    val sidecar: Boolean,
    val body: Boolean,
)
