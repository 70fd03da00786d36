/*
 * Stateless renderer that styles a JBLabel for one TypeComboItem, showing headers in gray bold and
 * options in the default foreground and plain weight.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import io.caltanix.intellij.ui.model.TypeComboItem
import java.awt.Font

internal object OrgObjectSelectionPanelTypeRendererClosure : (JBLabel, TypeComboItem?, Int) -> Unit {
    override fun invoke(label: JBLabel, value: TypeComboItem?, index: Int) {
        // The index argument is not used; only the item's type decides the styling.
        when (value) {
            is TypeComboItem.Header -> {
                label.text = value.label
                label.foreground = JBColor.GRAY
                // deriveFont starts from the label's current font, so each branch sets its style
                // explicitly rather than relying on earlier state.
                label.font = label.font.deriveFont(Font.BOLD)
            }
            is TypeComboItem.Option -> {
                label.text = value.option.label
                label.foreground = JBColor.foreground()
                label.font = label.font.deriveFont(Font.PLAIN)
            }
            // A null item gets empty text but keeps whatever color and font were set before.
            null -> label.text = ""
        }
    }
}
