/*
 * Lays out filter cells so each lines up under the matching table column, cell i taking the
 * current width of column i, left to right. A column width change re-runs the layout, and the
 * reported size is the summed column widths plus the tallest cell.
 */
package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI

import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable

internal class ColumnFilterRow(
    private val table: JTable,
    cells: List<JComponent>,
) : JPanel() {
    private val cells = cells.toList()

    init {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(2)
        // Listens only on the columns present at construction, so resizing any of them re-runs
        // doLayout.
        cells.forEach(::add)
        (0 until table.columnModel.columnCount).forEach { index ->
            table.columnModel.getColumn(index).addPropertyChangeListener { event ->
                if (event.propertyName == "width") doLayout()
            }
        }
    }

    override fun doLayout() {
        val insets = insets
        val height = (height - insets.top - insets.bottom).coerceAtLeast(0)
        var x = insets.left
        // Cells beyond the column count get zero width; with 3 columns, a fourth cell is laid out
        // 0 pixels wide at the right edge.
        cells.forEachIndexed { index, cell ->
            val width = if (index < table.columnModel.columnCount) table.columnModel.getColumn(index).width else 0
            cell.setBounds(x, insets.top, width, height)
            x += width
        }
    }

    override fun getPreferredSize(): Dimension = layoutSize(false)

    override fun getMinimumSize(): Dimension = layoutSize(true)

    private fun layoutSize(useMinimums: Boolean): Dimension {
        val insets = insets
        val height = cells.maxOfOrNull { cell ->
            if (useMinimums) cell.minimumSize.height else cell.preferredSize.height
        } ?: 0
        // Width comes from the columns' min or preferred widths, not from the cells themselves.
        val width = (0 until table.columnModel.columnCount).sumOf { index ->
            val column = table.columnModel.getColumn(index)
            if (useMinimums) column.minWidth else column.preferredWidth
        }
        return Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
    }
}
