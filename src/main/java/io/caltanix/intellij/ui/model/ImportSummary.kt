package io.caltanix.intellij.ui.model

/** Result of an import: how many items were imported and any warnings. */
data class ImportSummary(val imported: Int, val warnings: List<String>)
