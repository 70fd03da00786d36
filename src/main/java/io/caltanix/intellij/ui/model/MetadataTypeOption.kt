package io.caltanix.intellij.ui.model

/** A metadata type renderable in the Metadata tab's type dropdown, tagged with
 *  its metadata category ID. */
data class MetadataTypeOption(val id: String, val label: String, val category: String)
