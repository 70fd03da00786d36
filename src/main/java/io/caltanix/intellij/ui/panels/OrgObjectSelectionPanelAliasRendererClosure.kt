/*
 * Renders an org alias into a list label's text, showing an empty string for a null value; the row
 * index is ignored.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.ui.components.JBLabel
import io.caltanix.intellij.ui.model.OrgAlias

internal object OrgObjectSelectionPanelAliasRendererClosure : (JBLabel, OrgAlias?, Int) -> Unit {

    override fun invoke(label: JBLabel, value: OrgAlias?, index: Int) : Unit {
        label.text = value?.alias ?: ""
    }

}
