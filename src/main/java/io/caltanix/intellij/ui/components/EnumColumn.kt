package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI

/**
 * Table column for an enum-valued field, with its allowed values, default
 * selection, and per-value display labels.
 */
class EnumColumn<T, E>(
    override val key: String,
    override val title: String,
    /** Reads the current enum value. */
    val value: (T) -> E,
    /** Renders the cell text. */
    val display: (T) -> String,
    /** Allowed enum values. */
    val domain: List<E>,
    /** Default-selected enum values. */
    val default: Set<E>,
    /** Display labels for enum values. */
    val itemLabels: List<Pair<E, String>>,
    /** Name of this column's filter. */
    val filterName: String,
    override val defaultWidth: Int = JBUI.scale(100),
    override val minimumWidth: Int = JBUI.scale(64),
) : TableColumnSpec<T>()
