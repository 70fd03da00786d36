package io.caltanix.intellij.ui.model

/**
 * Collects column filters for one tree/table, each hanging off the column it
 * constrains.
 *
 * [visibleRows] is the single place rows are admitted: a row is visible iff
 * every **active** column's predicate accepts it, i.e. AND across columns, and
 * an inactive column constrains nothing.
 */
class RowFilters<T> {

    private val columns = mutableListOf<Column<T>>()

    /** Free-text filtering over the text [accessor] reads from each row. */
    fun freeText(accessor: (T) -> String): FreeTextContains {
        val filter = FreeTextContains()
        columns.add(Column(filter) { filter.accepts(accessor(it)) })
        return filter
    }

    /** Same as [freeText], but matches through [FreeTextContains.acceptsPrepared]. */
    fun freeTextPrepared(accessor: (T) -> String): FreeTextContains {
        val filter = FreeTextContains()
        columns.add(Column(filter) { filter.acceptsPrepared(accessor(it)) })
        return filter
    }

    fun <E> multiSelect(
        domain: List<E>,
        default: Set<E>,
        accessor: (T) -> E,
    ): MultiSelectEnum<E> {
        val filter = MultiSelectEnum(domain, default)
        columns.add(Column(filter) { filter.accepts(accessor(it)) })
        return filter
    }

    /** A column whose only query is "selected and/or not selected" — which the
     *  row, owning the checkbox, answers without the filter seeing the tree. */
    fun triStateSelect(isSelected: (T) -> Boolean): TriStateSelect {
        val filter = TriStateSelect()
        columns.add(Column(filter) { filter.accepts(isSelected(it)) })
        return filter
    }

    /**
     * The rows to actually render: [all] with every active column's predicate
     * applied, as a new list.
     */
    fun visibleRows(all: List<T>): List<T> {
        return all.filter { row -> columns.all { !it.filter.isActive || it.predicate(row) } }
    }

    private class Column<T>(val filter: ColumnFilter, val predicate: (T) -> Boolean)
}
