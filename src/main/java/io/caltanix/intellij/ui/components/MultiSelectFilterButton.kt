package io.caltanix.intellij.ui.components

import com.intellij.openapi.ui.JBPopupMenu
import io.caltanix.intellij.ui.model.MultiSelectEnum
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.MenuElement
import javax.swing.MenuSelectionManager

/**
 * A button that opens a checkbox menu for editing a multi-select enum-set [filter].
 *
 * The button shows [title], or the result of [labelFormat] while the filter is active. Clicking the
 * button shows a popup menu with an "All" toggle (check or uncheck everything in one click) followed
 * by one checkbox per [items]. Toggling any entry updates the filter, refreshes the caption and then
 * calls [onChange].
 *
 * @param title           button caption, also passed to [labelFormat]
 * @param items           (enum item, display label) pairs, in menu order
 * @param filter          the multi-select filter state being edited
 * @param allLabel        caption of the "All" toggle entry
 * @param labelFormat     formats the button caption: `(title, checkedCount) -> label`
 * @param onChange        called whenever the filter state changes, after the button caption is
 *                        refreshed
 */
class MultiSelectFilterButton<E>(
    private val title: String,
    private var items: List<Pair<E, String>>,
    private val filter: MultiSelectEnum<E>,
    private val allLabel: String,
    private val labelFormat: (title: String, checked: Int) -> String,
    private val onChange: () -> Unit,
) : JButton() {

    init {
        horizontalAlignment = LEFT
        syncFromFilter()
        addActionListener { showPopup() }
    }

    /** Refreshes the button caption from the filter's current state. */
    fun syncFromFilter() {
        text = if (filter.isActive) labelFormat(title, filter.checkedCount()) else title
    }

    /**
     * Replaces the items the menu offers.
     * Already-checked items that are still present stay checked.
     */
    fun updateItems(newItems: List<Pair<E, String>>) {
        items = newItems
        syncFromFilter()
    }

    private fun showPopup() {
        val menu = JBPopupMenu()
        val itemBoxes = mutableListOf<Pair<E, JCheckBoxMenuItem>>()

        val allItem = StayOpenCheckBoxMenuItem(allLabel)
        allItem.isSelected = isAllChecked()
        allItem.addActionListener {
            filter.setAll(allItem.isSelected)
            itemBoxes.forEach { (value, box) -> box.isSelected = filter.isChecked(value) }
            syncFromFilter()
            onChange()
        }
        menu.add(allItem)
        menu.addSeparator()

        for ((value, label) in items) {
            val item = StayOpenCheckBoxMenuItem(label)
            item.isSelected = filter.isChecked(value)
            item.addActionListener {
                filter.toggle(value, item.isSelected)
                allItem.isSelected = isAllChecked()
                syncFromFilter()
                onChange()
            }
            itemBoxes += value to item
            menu.add(item)
        }
        menu.show(this, 0, height)
    }

    private fun isAllChecked(): Boolean = items.all { filter.isChecked(it.first) }

    /**
     * A [JCheckBoxMenuItem] whose checkbox can be toggled repeatedly without the menu popup closing
     * between clicks. Swing normally closes a popup when a menu item is released; this item handles
     * the release itself by clicking and staying armed, so the menu remains open.
     */
    private class StayOpenCheckBoxMenuItem(text: String) : JCheckBoxMenuItem(text) {
        override fun processMouseEvent(
            event: MouseEvent,
            path: Array<MenuElement>,
            manager: MenuSelectionManager,
        ) {
            when {
                // Mouse release over the item: toggle it directly instead of letting the menu close.
                event.id == MouseEvent.MOUSE_RELEASED && contains(event.point) -> {
                    doClick(0)
                    isArmed = true
                }

                else -> super.processMouseEvent(event, path, manager)
            }
        }
    }
}
