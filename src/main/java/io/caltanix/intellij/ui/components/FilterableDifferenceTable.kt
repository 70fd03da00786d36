package io.caltanix.intellij.ui.components

import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.ChangeKind
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.DifferenceSelection
import io.caltanix.intellij.ui.model.FieldDifference
import io.caltanix.intellij.ui.model.MetadataDeployScope
import io.caltanix.intellij.ui.model.SelectionSource
import org.jetbrains.annotations.TestOnly
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The metadata-component difference table: a generic [FilterableTable]
 * configured for [FieldDifference] rows.
 */
class FilterableDifferenceTable(
    differences: List<FieldDifference> = emptyList(),
    layoutStore: ColumnLayoutStore = IntelliJColumnLayoutStore,
) : JPanel(BorderLayout()) {

    private var allRows: List<FieldDifference> = differences.toList()

    // The selection state: rebuilt wholesale on setDifferences; per-row
    // mutations go through setSelected / setFlsEnabled.
    private var selection = DifferenceSelection(allRows)

    // Cached metadata-type domain: the type column's domain is only updated
    // when it actually changes.
    private var typeDomain: List<String> = typeDomainOf(allRows)

    /** Callback for row activation and the Show differences row action. */
    internal var rowActivated: (ComponentKey) -> Unit = {}

    /** Callback for the Revert edit row action. */
    internal var revertEdit: (ComponentKey) -> Unit = {}

    private val table: FilterableTable<FieldDifference>

    init {
        name = "filterableDifferenceTable"
        border = JBUI.Borders.empty()

        // The lambdas read the selection property on every call, so they see the instance that
        // setDifferences or resetForSession swaps in. The type column's labels, default and domain
        // are fixed here, and later changes arrive only through updateTypeDomain.
        val specs = listOf<TableColumnSpec<FieldDifference>>(
            SelectColumn(
                isSelected = { it.key in selection.selectedKeys() },
                onSetSelected = { row, checked -> selection.setSelected(row.key, checked) },
                onSelectAllVisible = { rows, checked -> selection.setAllVisible(rows, checked) },
                headerState = { headerStateFor(it) },
                headerTooltip = CaltanixBundle.message("review.selectAll"),
                selectFilterTooltip = FilterableDifferenceTableSelectFilterTooltipClosure,
                selectable = { selection.isSelectable(it) },
                tooltip = { actionabilityTooltip(it) },
                key = "select",
                title = CaltanixBundle.message("review.column.select"),
                filterName = "selectFilterCheckBox",
                defaultWidth = JBUI.scale(40),
            ),
            EnumColumn(
                key = "type",
                title = CaltanixBundle.message("review.column.type"),
                value = { it.key.metadataType },
                display = { metadataTypeLabel(it.key.metadataType) },
                itemLabels = typeDomain.map { t -> t to metadataTypeLabel(t) },
                default = typeDomain.toSet(),
                domain = typeDomain,
                filterName = "typeFilterButton",
                defaultWidth = JBUI.scale(160),
                minimumWidth = JBUI.scale(90),
            ),
            TextColumn(
                key = "component",
                title = CaltanixBundle.message("review.column.component"),
                value = FilterableDifferenceTableComponentValueClosure,
                filterName = "componentFilterField",
                defaultWidth = JBUI.scale(240),
                minimumWidth = JBUI.scale(120),
            ),
            EnumColumn(
                key = "change",
                title = CaltanixBundle.message("review.column.change"),
                value = { it.change },
                display = { changeLabel(it.change) },
                default = setOf(ChangeKind.ADD, ChangeKind.UPDATE),
                domain = listOf(ChangeKind.ADD, ChangeKind.UPDATE, ChangeKind.NO_CHANGE),
                itemLabels = listOf(
                    ChangeKind.ADD to CaltanixBundle.message("review.change.add"),
                    ChangeKind.UPDATE to CaltanixBundle.message("review.change.update"),
                    ChangeKind.NO_CHANGE to CaltanixBundle.message("review.change.noChange"),
                ),
                filterName = "changeFilterButton",
                defaultWidth = JBUI.scale(100),
                minimumWidth = JBUI.scale(64),
            ),
            PlainColumn(
                key = "diff",
                title = CaltanixBundle.message("review.column.diff"),
                defaultWidth = JBUI.scale(520),
                minimumWidth = JBUI.scale(180),
                value = { diffCellText(it) },
            ),
        )
        // Row actions: Show differences is hidden for permissions-only rows;
        // Revert edit is offered for edited rows.
        table = FilterableTable(
            tableName = "differenceTable",
            columns = specs,
            layoutStore = layoutStore,
            rows = allRows,
            rowActions = { row ->
                buildList {
                    if (row.metadataDeploy != MetadataDeployScope.PERMISSIONS_ONLY) {
                        add(
                            RowAction(CaltanixBundle.message("review.showDifferences")) {
                                // rowActivated is read when the action runs, so a listener set
                                // later through addRowActivationListener still applies.
                                rowActivated(it.key)
                            },
                        )
                    }
                    if (row.edited) {
                        add(
                            RowAction(CaltanixBundle.message("review.revertEdit")) {
                                // Read at run time for the same reason, so addRevertEditListener
                                // can be called after construction.
                                revertEdit(it.key)
                            },
                        )
                    }
                }
            },
        )
        add(table, BorderLayout.CENTER)
    }

    /**
     * Swap in a freshly loaded difference set, rebuilding selection and type
     * domain. An equal set is ignored.
     */
    fun setDifferences(differences: List<FieldDifference>) {
        // toList makes a copy, so later changes to the caller's list cannot make the equality
        // check below pass or fail by accident.
        val snapshot = differences.toList()
        // Equality is element-wise, so a reload with equal rows keeps the current selection and
        // skips the table update.
        if (snapshot == allRows) return
        allRows = snapshot
        // Any previous selection is dropped, even for keys present in both sets.
        selection = DifferenceSelection(allRows)
        updateTypeDomain(allRows)
        table.setRows(allRows)
    }

    /**
     * Refresh the rows while keeping the selection via
     * [DifferenceSelection.rebind]. Falls back to [setDifferences] when the
     * key structure changed.
     */
    fun refreshRowsPreservingSelection(differences: List<FieldDifference>) {
        val snapshot = differences.toList()
        if (snapshot == allRows) return
        val incomingKeys = snapshot.map { it.key }
        // Keys are compared in order, so a reordering counts as a structure change and the
        // selection is rebuilt from scratch.
        if (incomingKeys != allRows.map { it.key }) {
            setDifferences(snapshot)
            return
        }
        allRows = snapshot
        // Same keys in the same order: rebind keeps the chosen keys and attaches them to the new
        // row objects.
        selection.rebind(allRows)
        table.setRows(allRows)
    }

    /**
     * Replace the table content with a freshly loaded difference set:
     * column filters are reset, selection state is fresh and the type domain
     * is refreshed.
     */
    fun resetForSession(differences: List<FieldDifference>) {
        // Unlike setDifferences there is no equality shortcut: filters and selection are always
        // reset, even for an identical set.
        allRows = differences.toList()
        selection = DifferenceSelection(allRows)
        updateTypeDomain(allRows)
        table.resetFilters()
        table.setRows(allRows)
    }

    private fun updateTypeDomain(rows: List<FieldDifference>) {
        val domain = typeDomainOf(rows)
        // distinct keeps the order of first appearance, so the same types in a new order still
        // count as a changed domain and are pushed to the column.
        if (domain == typeDomain) return
        typeDomain = domain
        // "type" must match the EnumColumn key declared in init.
        table.updateEnumDomain("type", domain, domain.map { it to metadataTypeLabel(it) })
    }

    // Filter setters, delegating to the table.
    fun setTypeFilter(types: Set<String>): Unit = table.setEnumFilter("type", types)
    fun setComponentFilter(query: String): Unit = table.setTextFilter("component", query)
    fun setChangeFilter(kinds: Set<ChangeKind>): Unit = table.setEnumFilter("change", kinds)

    /** Advances the Select column's tri-state filter. */
    fun cycleSelectFilter(): Unit = table.cycleTriStateFilter("select")

    fun setFlsEnabled(enabled: Boolean) {
        selection.setFlsEnabled(enabled)
        // The selection lives outside the table's rows, so the table must repaint to show the
        // change.
        table.refresh()
    }

    fun setSelected(key: ComponentKey, selected: Boolean) {
        selection.setSelected(key, selected)
        table.refresh()
    }

    /** Header "select all": selects or clears the currently visible rows. */
    fun toggleSelectAll(selected: Boolean) {
        // Only visible rows change, and rows hidden by filters keep their selection.
        selection.setAllVisible(table.visibleRows(), selected)
        table.refresh()
    }

    fun selectedKeys(): Set<ComponentKey> = selection.selectedKeys()

    /** Component identities currently shown (after column filters). */
    fun visibleKeys(): List<ComponentKey> = table.visibleRows().map { it.key }

    /** True when the single row with [key] is not deployable. */
    fun isBlocked(key: ComponentKey): Boolean =
        allRows.singleOrNull { it.key == key }?.let { !it.deployable } ?: false

    /** Tri-state state of the Select header. */
    fun headerSelectionState(): HeaderSelectionState = table.headerSelectionState()

    fun columnNames(): List<String> = table.columnNames()

    fun addSelectionListener(listener: () -> Unit): Unit = table.addSelectionListener(listener)

    fun addRowActivationListener(listener: (ComponentKey) -> Unit) {
        // Only the last listener drives the Show differences action, while each call adds one more
        // table activation listener.
        rowActivated = listener
        table.addRowActivationListener { row -> listener(row.key) }
    }

    fun addRevertEditListener(listener: (ComponentKey) -> Unit) {
        // A second call replaces the earlier listener.
        revertEdit = listener
    }

    /** Test hook: the row-action labels for a view row. */
    @TestOnly
    internal fun rowActionLabelsForTest(viewRow: Int): List<String> =
        table.rowActionLabelsForTest(viewRow)

    /** Test hook: perform a row action by index. */
    @TestOnly
    internal fun performRowActionForTest(viewRow: Int, index: Int): Unit =
        table.performRowActionForTest(viewRow, index)

    /** Enables or disables interaction with the table. */
    fun setInteractionEnabled(enabled: Boolean): Unit = table.setInteractionEnabled(enabled)

    /**
     * Select header state for the visible rows: disabled when none is
     * selectable, otherwise checked, unchecked or indeterminate.
     */
    internal fun headerStateFor(visible: List<FieldDifference>): HeaderSelectionState {
        val selectable = visible.filter { selection.isSelectable(it) }
        // An empty visible list also yields DISABLED, so the when below never sees a selectable
        // size of zero.
        if (selectable.isEmpty()) return HeaderSelectionState.DISABLED
        val selected = selectable.count { it.key in selection.selectedKeys() }
        // For example, 3 selectable rows with 1 selected gives INDETERMINATE, with 3 selected
        // CHECKED, and with none UNCHECKED.
        return when (selected) {
            0 -> HeaderSelectionState.UNCHECKED
            selectable.size -> HeaderSelectionState.CHECKED
            else -> HeaderSelectionState.INDETERMINATE
        }
    }

    private fun changeLabel(change: ChangeKind): String = CaltanixBundle.message(
        when (change) {
            ChangeKind.ADD -> "review.change.add"
            ChangeKind.UPDATE -> "review.change.update"
            ChangeKind.NO_CHANGE -> "review.change.noChange"
        },
    )

    /**
     * Diff column text: the dependency cause first, then the summary (or,
     * for an added dependency, its block reason), then the scope tag, the
     * edited marker and unresolved dependency messages.
     */
    internal fun diffCellText(difference: FieldDifference): String {
        val parts = mutableListOf<String>()
        val isAutoDependency = selection.selectionSource(difference.key) is SelectionSource.AutoDependency
        if (isAutoDependency) {
            val parents = selection.autoParents(difference.key).joinToString(", ") {
                "${metadataTypeLabel(it.metadataType)} ${it.name}"
            }
            parts += CaltanixBundle.message("review.addedAsDependency", parents)
        }
        // For an added auto-dependency with no block reason, neither summary nor reason is shown,
        // and only the dependency cause remains.
        if (isAutoDependency && difference.change == ChangeKind.ADD) {
            // An added dependency shows its block reason, if any, instead of the summary.
            difference.blockReason?.let { parts += it }
        } else {
            parts += difference.summary
        }
        // Any other scope adds no tag.
        when (difference.metadataDeploy) {
            MetadataDeployScope.TRACKING_ONLY -> parts += CaltanixBundle.message("review.trackingOnly")
            MetadataDeployScope.PERMISSIONS_ONLY -> parts += CaltanixBundle.message("review.permissionsOnly")
            MetadataDeployScope.RECORDS -> parts += CaltanixBundle.message("review.records")
            else -> Unit
        }
        if (difference.edited) parts += CaltanixBundle.message("review.bodyEdited")
        parts += difference.unresolvedDependencies.map { it.message }
        // For example, a tracking-only, edited row gives "summary · trackingOnly text · bodyEdited
        // text".
        return parts.joinToString(" · ")
    }

    /**
     * Tooltip for a non-selectable row: its block reason, or a generic line
     * when none is given.
     */
    internal fun actionabilityTooltip(difference: FieldDifference): String? {
        // Selectable rows get no tooltip.
        if (selection.isSelectable(difference)) return null
        // An explicit block reason takes precedence over both generic messages.
        if (difference.blockReason != null) return difference.blockReason
        return when {
            // An unchanged row that can sync permissions gets the FLS message, and everything else
            // gets the generic blocked text.
            difference.change == ChangeKind.NO_CHANGE && difference.canSyncPermissions ->
                CaltanixBundle.message("review.flsRequired")
            else -> CaltanixBundle.message("review.blocked")
        }
    }

    private companion object {
        /**
         * For example, rows of types [A, B, A] give the domain [A, B].
         */
        fun typeDomainOf(rows: List<FieldDifference>): List<String> = rows.map { it.key.metadataType }.distinct()
    }
}
