package io.caltanix.intellij.ui.model

/** A hidden metadata type together with its count. */
data class HiddenTypeSelection(val type: MetadataTypeOption, val count: Int)
