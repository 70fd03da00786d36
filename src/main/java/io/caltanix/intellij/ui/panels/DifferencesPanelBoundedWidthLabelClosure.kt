package io.caltanix.intellij.ui.panels

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import java.awt.Dimension

// A JBLabel whose minimum width is fixed at 120 scaled pixels.
class DifferencesPanelBoundedWidthLabelClosure internal constructor() : JBLabel() {
    override fun getMinimumSize() = Dimension(JBUI.scale(120), super.getMinimumSize().height)
}
