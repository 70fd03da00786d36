package io.caltanix.intellij.ui.model

/**
 * Why a component row is selected. Complements [TestOrigin]: origin says where
 * a test comes from, source says why a component is in the deploy selection.
 */
sealed interface SelectionSource {

    /** Selected by the user. */
    data object Manual : SelectionSource

    /** Added as a dependency of the [parents] that pulled it in. */
    data class AutoDependency(val parents: MutableSet<ComponentKey>) : SelectionSource
}
