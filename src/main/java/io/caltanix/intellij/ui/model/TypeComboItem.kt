package io.caltanix.intellij.ui.model

/**
 * What an item in the Type column filter combo can be: a [Header] label
 * that anchors a category, or an actual [Option] holding a metadata type.
 */
sealed interface TypeComboItem {
    data class Header(val label: String) : TypeComboItem
    data class Option(val option: MetadataTypeOption) : TypeComboItem
}
