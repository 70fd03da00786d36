package io.caltanix.intellij.ui.model

// A metadata category offered by the Metadata tab's category filter. [records]
// marks categories whose types can also be filled as records.
data class MetadataCategoryOption(val id: String, val label: String, val records: Boolean = false)
