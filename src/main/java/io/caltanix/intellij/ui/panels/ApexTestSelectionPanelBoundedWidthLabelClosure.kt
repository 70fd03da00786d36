/*
 * A label whose minimum width is always 120 scaled pixels, whatever its text; its minimum height
 * stays the superclass value.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import java.awt.Dimension

class ApexTestSelectionPanelBoundedWidthLabelClosure internal constructor() : JBLabel() {

    override fun getMinimumSize(): Dimension {
        val minimum = super.getMinimumSize()
        return Dimension(JBUI.scale(120), minimum.height)
    }
}
