package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI

/**
 * A [TableColumnSpec] showing a row's record id(s), each linked to the URL given by [urlOf].
 */
class RecordIdColumn<T>(
    override val key: String,
    override val title: String,
    val ids: (T) -> List<String>,
    /** The record URL for row [T] and id [String]. */
    val urlOf: (T, String) -> String?,
    override val defaultWidth: Int = JBUI.scale(220),
    override val minimumWidth: Int = JBUI.scale(120),
) : TableColumnSpec<T>()
