package io.caltanix.intellij.ui.components

import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI

import java.awt.Dimension

import javax.swing.JComponent

/**
 * Toolbar wrapper that keeps the leading content on the left and actions on the right,
 * falling back to two lines when the panel is too narrow.
 */
class ToolbarRowPanel(
    private val leading: JComponent,
    private val trailing: JComponent
) : JBPanel<ToolbarRowPanel>() {

    init {
        isOpaque = false
        layout = null
        add(leading)
        add(trailing)
    }

    override fun getPreferredSize(): Dimension {
        val lp = prefSizeOf(leading)
        val tp = prefSizeOf(trailing)
        val w = availableWidth()
        return if (w > 0 && fitsOneRow(w)) {
            Dimension(lp.width + gapBetween() + tp.width, maxOf(lp.height, tp.height))
        } else {
            // Clamp to the available width and measure how tall the buttons become once
            // they wrap: a tight width must not report a wide horizontal button row.
            val tw = if (w > 0) minOf(tp.width, w) else tp.width
            val th = if (w > 0) wrappedButtonsHeight(tw) else tp.height
            Dimension(maxOf(minSizeOf(leading).width, tw), lp.height + gapBetween() + th)
        }
    }

    override fun getMinimumSize(): Dimension {
        val lm = minSizeOf(leading)
        val tp = prefSizeOf(trailing)
        return Dimension(maxOf(lm.width, tp.width), prefSizeOf(leading).height + gapBetween() + tp.height)
    }

    override fun doLayout() {
        val w = width
        val lp = prefSizeOf(leading)
        val tp = prefSizeOf(trailing)
        if (fitsOneRow(w)) {
            val rowH = maxOf(lp.height, tp.height)
            val trailingX = w - tp.width
            val leadingW = trailingX - gapBetween()
            leading.setBounds(0, (rowH - lp.height) / 2, leadingW, lp.height)
            trailing.setBounds(trailingX, (rowH - tp.height) / 2, tp.width, tp.height)
        } else {
            // Stack: leading row full width, then the trailing buttons beneath it.
            val leadingH = lp.height
            leading.setBounds(0, 0, w, leadingH)
            val stackedTrailingY = leadingH + gapBetween()
            val stackedTrailingWidth = minOf(tp.width, w)
            val stackedTrailingHeight = wrappedButtonsHeight(stackedTrailingWidth)
            val stackedTrailingX = (w - stackedTrailingWidth).coerceAtLeast(0)
            trailing.setBounds(stackedTrailingX, stackedTrailingY, stackedTrailingWidth, stackedTrailingHeight)
        }
    }

    private fun fitsOneRow(width: Int): Boolean =
        width >= minSizeOf(leading).width + gapBetween() + prefSizeOf(trailing).width

    private fun gapBetween(): Int = if (leading.isVisible && trailing.isVisible) GAP else 0

    /** Lays the trailing buttons out at the given width and returns the bottom edge of the lowest one. */
    private fun wrappedButtonsHeight(constrainedWidth: Int): Int {
        if (!trailing.isVisible) return 0
        trailing.setSize(constrainedWidth, WRAP_PROBE_HEIGHT)
        trailing.doLayout()
        val contentHeight = trailing.components.maxOfOrNull { it.y + it.height } ?: trailing.preferredSize.height
        return contentHeight + trailing.insets.bottom
    }

    private fun availableWidth(): Int {
        val p = parent ?: return width
        val parentWidth = p.width - p.insets.left - p.insets.right
        return if (parentWidth > 0) parentWidth else width
    }

    private fun prefSizeOf(c: JComponent): Dimension = if (c.isVisible) c.preferredSize else EMPTY_SIZE
    private fun minSizeOf(c: JComponent): Dimension = if (c.isVisible) c.minimumSize else EMPTY_SIZE

    private companion object {
        val GAP: Int = JBUI.scale(8)
        val EMPTY_SIZE: Dimension = Dimension(0, 0)

        /** Far taller than any wrapped toolbar needs; only a child's bottom edge matters. */
        val WRAP_PROBE_HEIGHT: Int = JBUI.scale(1000)
    }
}
