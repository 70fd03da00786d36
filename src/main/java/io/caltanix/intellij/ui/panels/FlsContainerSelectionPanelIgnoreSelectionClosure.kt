/*
 * No-op selection callback; any set of FlsContainerChoice passed in, including an empty one, is
 * discarded.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal object FlsContainerSelectionPanelIgnoreSelectionClosure : (Set<FlsContainerChoice>) -> Unit {
        override fun invoke(selection: Set<FlsContainerChoice>) {}
    }
