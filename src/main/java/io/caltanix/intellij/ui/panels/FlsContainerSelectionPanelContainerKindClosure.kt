/*
 * Stateless function object returning the FlsContainerKind held in the kind property of a given
 * FlsContainerChoice.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice
import io.caltanix.intellij.ui.model.FlsContainerKind

internal object FlsContainerSelectionPanelContainerKindClosure : (FlsContainerChoice) -> FlsContainerKind {
        override fun invoke(choice: FlsContainerChoice) = choice.kind
    }
