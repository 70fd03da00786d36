/*
 * Opens a CreateOrgAliasDialog over the given parent component and returns its result, which may
 * be null.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.NewOrgAlias
import java.awt.Component

internal object EndpointSideControlPromptForNewAliasClosure : (Component) -> NewOrgAlias? {
    override fun invoke(parent: Component): NewOrgAlias? =
        CreateOrgAliasDialog(parent).showAndGetResult()
}
