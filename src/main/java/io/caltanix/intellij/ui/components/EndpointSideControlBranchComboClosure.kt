package io.caltanix.intellij.ui.components

import com.intellij.ui.CollectionComboBoxModel
import java.awt.Dimension
import javax.swing.JComboBox

/**
 * Branch combo whose preferred and minimum widths are capped at
 * [EndpointSideControl.MAX_BRANCH_COMBO_WIDTH], so long branch names
 * don't widen the row.
 */
internal class EndpointSideControlBranchComboClosure(model: CollectionComboBoxModel<String>) : JComboBox<String>(model) {
    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        return Dimension(base.width.coerceAtMost(EndpointSideControl.MAX_BRANCH_COMBO_WIDTH), base.height)
    }

    override fun getMinimumSize(): Dimension {
        val base = super.getMinimumSize()
        return Dimension(base.width.coerceAtMost(EndpointSideControl.MAX_BRANCH_COMBO_WIDTH), base.height)
    }
}
