/*
 * Describes a boolean table column: value reads each row's flag, filterTooltip gives text per
 * TriState filter state, and widths default to 64 and 48 scaled pixels.
 */
package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI

import io.caltanix.intellij.ui.model.TriState

internal class BoolColumn<T>(
    override val key: String,
    override val title: String,
    val value: (T) -> Boolean,
    val filterName: String,
    val filterTooltip: (TriState) -> String,
    override val defaultWidth: Int = JBUI.scale(64),
    override val minimumWidth: Int = JBUI.scale(48),
) : TableColumnSpec<T>()
