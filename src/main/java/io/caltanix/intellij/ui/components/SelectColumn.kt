package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI

import io.caltanix.intellij.ui.model.TriState

/**
 * Checkbox column for selecting visible rows.
 */
class SelectColumn<T>(
    val isSelected: (T) -> Boolean,
    val onSetSelected: (T, Boolean) -> Unit,
    val onSelectAllVisible: (List<T>, Boolean) -> Unit,
    val headerState: (List<T>) -> HeaderSelectionState,
    val headerTooltip: String,
    val selectFilterTooltip: (TriState) -> String,
    val selectable: (T) -> Boolean = { true },
    val tooltip: (T) -> String? = { null },
    override val key: String = "select",
    override val title: String = "",
    val filterName: String = "selectFilterCheckBox",
    override val defaultWidth: Int = JBUI.scale(40),
    override val minimumWidth: Int = JBUI.scale(40)
) : TableColumnSpec<T>()
