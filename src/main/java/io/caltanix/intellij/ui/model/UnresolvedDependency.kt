package io.caltanix.intellij.ui.model

/** A dependency reference that couldn't be resolved, with a message explaining why. */
data class UnresolvedDependency(
    val reference: String,
    val message: String
)
