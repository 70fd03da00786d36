package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.NewOrgAlias
import java.awt.Component

internal object EndpointSideControlClosure2 : (Component) -> NewOrgAlias? {
    override fun invoke(parent: Component): NewOrgAlias? =
        CreateOrgAliasDialog(parent).showAndGetResult()
}
