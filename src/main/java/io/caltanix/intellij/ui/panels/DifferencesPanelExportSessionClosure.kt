/*
 * No-op default for the export callback; it ignores the selected keys it is given.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ComponentKey

internal object DifferencesPanelExportSessionClosure : (Set<ComponentKey>) -> Unit {
        override fun invoke(keys: Set<ComponentKey>) {}
    }
