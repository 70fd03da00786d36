/*
 * Stateless singleton used as a row-activation listener that ignores every key it receives.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.ComponentKey

internal object FilterableDifferenceTableRowActivatedClosure : (ComponentKey) -> Unit {
    override fun invoke(key: ComponentKey) {
        // default no-op listener
    }
}
