/*
 * Default cell text function that shows a component key by its name.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.ComponentKey

internal object FilterableDifferenceTableDiffCellTextClosure : (ComponentKey) -> CharSequence {
    override fun invoke(key: ComponentKey) = key.name
}
