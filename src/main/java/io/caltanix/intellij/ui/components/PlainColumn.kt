package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI

/**
 * A plain text [TableColumnSpec] whose value is computed per row by [value].
 */
class PlainColumn<T>(
    override val key: String,
    override val title: String,
    val value: (T) -> String,
    override val defaultWidth: Int = JBUI.scale(160),
    override val minimumWidth: Int = JBUI.scale(80),
) : TableColumnSpec<T>()
