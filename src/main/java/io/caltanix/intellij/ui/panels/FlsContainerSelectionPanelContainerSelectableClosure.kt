/*
 * Stateless function object returning whether the given FlsContainerChoice is selectable, read
 * straight from its selectable flag.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal object FlsContainerSelectionPanelContainerSelectableClosure : (FlsContainerChoice) -> Boolean {
        override fun invoke(choice: FlsContainerChoice) = choice.selectable
    }
