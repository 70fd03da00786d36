package io.caltanix.intellij.ui.model

/**
 * Process-wide, last-seen set of metadata categories, so a newly opened
 * dialog can show the option set that was last remembered.
 */
object MetadataCategoryCatalog {

    /**
     * Volatile so a list stored on one thread is visible to readers on any other.
     */
    @Volatile
    private var last: List<MetadataCategoryOption> = listOf(MetadataCategoryOption(MetadataTypeGrouping.DEFAULT_CATEGORY_ID, "Core"))

    /** The most recently remembered categories, or a single "Core" category until anything is remembered. */
    fun known(): List<MetadataCategoryOption> = last

    /** Remember [categories] for the next dialog. Empty input is ignored. */
    fun remember(categories: List<MetadataCategoryOption>) {
        // Skipping empty input keeps known() non-empty.
        if (categories.isNotEmpty()) last = categories
    }
}
