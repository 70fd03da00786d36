/*
 * Stateless function object returning the ContainerPresence held by a FlsContainerChoice; the
 * value is returned as it is, not turned into text.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.ContainerPresence
import io.caltanix.intellij.ui.model.FlsContainerChoice

internal object FlsContainerSelectionPanelContainerPresenceClosure : (FlsContainerChoice) -> ContainerPresence {
        override fun invoke(choice: FlsContainerChoice) = choice.presence
    }
