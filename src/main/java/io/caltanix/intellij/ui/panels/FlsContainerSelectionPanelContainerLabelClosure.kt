/*
 * Stateless function object returning the label text of the FlsContainerChoice it is given.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal object FlsContainerSelectionPanelContainerLabelClosure : (FlsContainerChoice) -> String {
        override fun invoke(choice: FlsContainerChoice) = choice.label
    }
