package io.caltanix.intellij.ui.components

import com.intellij.ui.table.JBTable

import java.awt.event.MouseEvent

/**
 * `JBTable` whose row tooltips come from `owner.selectColumn?.tooltip`, called with the row
 * at the cursor (in model coords). Falls back to `super.getToolTipText(event)` when there is
 * no such tooltip.
 */
internal class FilterableTableTableClosure<T>(private val owner: FilterableTable<T>, model: FilterableTable<T>.GenericModel) : JBTable(model) {
    override fun getToolTipText(event: MouseEvent): String? {
        val viewRow = rowAtPoint(event.point)
        if (viewRow < 0) return super.getToolTipText(event)
        val modelRow = convertRowIndexToModel(viewRow)
        val row = owner.model.rows[modelRow]
        val tooltip = owner.selectColumn?.tooltip
        if (tooltip != null) {
            val text = tooltip(row)
            if (text != null) return text
        }
        return super.getToolTipText(event)
    }

    // Intentionally no-op: the enclosing scroll pane is left unconfigured.
    override fun configureEnclosingScrollPane() {}

    override fun unconfigureEnclosingScrollPane() {}
}
