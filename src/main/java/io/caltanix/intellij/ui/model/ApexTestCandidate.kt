/*
 * Holds a named test, its origin, and whether it starts out preselected.
 */
package io.caltanix.intellij.ui.model

data class ApexTestCandidate(
    val name: String,
    val origin: TestOrigin,
    val preselected: Boolean,
)
