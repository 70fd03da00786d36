package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI

/**
 * Text-backed data column that also drives the filter bar.
 */
class TextColumn<T>(
    override val key: String,
    override val title: String,
    val value: (T) -> String,
    val filterName: String,
    val filterEmptyText: String = title,
    override val defaultWidth: Int = JBUI.scale(200),
    override val minimumWidth: Int = JBUI.scale(90)
) : TableColumnSpec<T>()
