/*
 * Stateless function object that returns the apiName of the FlsContainerChoice it is given.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal object FlsContainerSelectionPanelContainerApiNameClosure : (FlsContainerChoice) -> String {
        override fun invoke(choice: FlsContainerChoice) = choice.apiName
    }
