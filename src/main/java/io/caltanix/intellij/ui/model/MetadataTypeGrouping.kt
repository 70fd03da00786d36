package io.caltanix.intellij.ui.model

// Category / type filtering policy: a multi-select of metadata categories
// scoping a single-select of types. Each MetadataTypeOption carries its
// metadata category ID.
object MetadataTypeGrouping {
    const val DEFAULT_CATEGORY_ID = "Core"
    const val REVENUE_CLOUD_CATEGORY_ID = "RevenueCloud"

    /** Types that survive the category filter, in their given order. An empty
     *  category set means the default category; a filter that would leave the
     *  dropdown empty falls back to every type - nothing is ever unselectable. */
    fun visibleOptions(
        types: List<MetadataTypeOption>,
        enabled: Set<String>,
    ): List<MetadataTypeOption> {
        val effective = if (enabled.isEmpty()) setOf(DEFAULT_CATEGORY_ID) else enabled
        return types.filter { it.category in effective }.ifEmpty { types }
    }

    /** True when any visible option belongs to a category that supports
     *  records. False when no category supports records at all. */
    fun recordsCategoriesEnabled(
        types: List<MetadataTypeOption>,
        categories: List<MetadataCategoryOption>,
        enabled: Set<String>,
    ): Boolean {
        val withRecords = categories.filter { it.records }.mapTo(HashSet()) { it.id }
        if (withRecords.isEmpty()) return false
        return visibleOptions(types, enabled).any { it.category in withRecords }
    }

    /** The renderable combo list: options grouped under their category's label
     *  behind a non-selectable header, ordered by the categories' order (type
     *  order preserved within a group). A dropdown with a single category shows
     *  no headers. */
    fun comboItems(
        types: List<MetadataTypeOption>,
        categories: List<MetadataCategoryOption>,
        enabled: Set<String>,
    ): List<TypeComboItem> {
        val visible = visibleOptions(types, enabled)
        val order = categories.map { it.id }
        val labels = categories.associate { it.id to it.label }
        val grouped = linkedMapOf<String, MutableList<MetadataTypeOption>>()
        for (id in order) if (visible.any { it.category == id }) grouped[id] = mutableListOf()
        for (option in visible) grouped.getOrPut(option.category) { mutableListOf() }.add(option)
        return buildList {
            for ((id, options) in grouped) {
                if (grouped.size > 1) add(TypeComboItem.Header(labels[id] ?: id))
                options.forEach { add(TypeComboItem.Option(it)) }
            }
        }
    }

    /** The fallback a category-filter change forces: when the current type is no
     *  longer visible, switch to the first visible option. Null = no switch needed. */
    fun fallbackType(currentType: String, visible: List<MetadataTypeOption>): String? =
        if (visible.any { it.id == currentType }) null
        else visible.firstOrNull()?.id

    /** Selections that exist but are no longer visible under the category
     *  filter. A count of zero yields no entry. */
    fun hiddenSelections(
        types: List<MetadataTypeOption>,
        enabled: Set<String>,
        manifest: Map<String, Set<String>>,
    ): List<HiddenTypeSelection> {
        val visible = visibleOptions(types, enabled).mapTo(HashSet()) { it.id }
        return types.mapNotNull { type ->
            if (type.id in visible) null
            else {
                val count = manifest[type.id]?.size ?: 0
                if (count == 0) null else HiddenTypeSelection(type, count)
            }
        }
    }
}
