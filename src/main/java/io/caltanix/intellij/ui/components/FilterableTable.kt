/*
 * Shows rows of type T in a Swing table with a row of per-column filter controls above the header,
 * a selection checkbox column, clickable record-id links, context menus and double-click
 * activation. setRows lowercases every text-column value once into Prepared entries. Each filter
 * control writes into a filter registered on the shared RowFilters, and every change ends in
 * refreshRows, which filters the prepared rows, orders them, pushes them into GenericModel,
 * re-measures record-id row heights and notifies the selection listener. The binding flag is set
 * while code, not the user, writes into controls, so that listeners skip their own refresh and
 * only one refresh runs. Column widths load from layoutStore when the table is built and are saved
 * after each mouse release on the header.
 */
package io.caltanix.intellij.ui.components

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.JBPopupMenu
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.FreeTextContains
import io.caltanix.intellij.ui.model.MultiSelectEnum
import io.caltanix.intellij.ui.model.RowFilters
import io.caltanix.intellij.ui.model.TriState
import io.caltanix.intellij.ui.model.TriStateSelect

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.LinkedHashMap

import javax.swing.AbstractAction
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.KeyStroke
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableRowSorter

import org.jetbrains.annotations.TestOnly

class FilterableTable<T>(
    tableName: String,
    private val columns: List<TableColumnSpec<T>>,
    private val layoutStore: ColumnLayoutStore = IntelliJColumnLayoutStore,
    private val debounceMs: Int = DEFAULT_DEBOUNCE_MS,
    rows: List<T> = emptyList(),
    private val rowActions: (T) -> List<RowAction<T>> = FilterableTableRowActionsClosure,
    private val onOpenRecordUrl: ((String) -> Unit)? = null,
) : JPanel(BorderLayout()) {

    /**
     * One entry per input row. lower holds that row's lowercased text per column index, in the
     * same order as columns, and null for every column that is not a TextColumn; text filters read
     * it by column index.
     */
    internal class Prepared<T>(val row: T, val lower: Array<String?>)

    /**
     * Only the first SelectColumn takes part in selection. selectColumnIndex is -1 when there is
     * none, and because no model column index equals -1, every select-column check below then
     * fails on its own.
     */
    internal val selectColumn = columns.filterIsInstance<SelectColumn<T>>().firstOrNull()
    private val selectColumnIndex = columns.indexOfFirst { it is SelectColumn<T> }

    private val filters = RowFilters<Prepared<T>>()

    /**
     * Each map below is keyed by column key and filled only as a side effect of buildFilterCell,
     * so they stay empty until filterRow is first built in init.
     */
    private val textFilters = LinkedHashMap<String, FreeTextContains>()
    private val enumFilters = LinkedHashMap<String, MultiSelectEnum<Any?>>()
    private val triStateFilters = LinkedHashMap<String, TriStateSelect>()
    private val textFields = LinkedHashMap<String, JBTextField>()
    private val enumButtons = LinkedHashMap<String, MultiSelectFilterButton<Any?>>()
    private val triStateCells = LinkedHashMap<String, TriStateFilterCheckBox>()

    /**
     * Snapshot of the last setRows call, filtered again on every refresh, so a filter change never
     * recomputes the lowercase text.
     */
    private var prepared = emptyList<Prepared<T>>()

    private var selectionChanged: () -> Unit = FilterableTableSelectionChangedClosure

    private var rowActivated: (T) -> Unit = FilterableTableRowActivatedClosure

    /**
     * True while code sets filter controls, so document and change listeners do not schedule their
     * own refresh.
     */
    private var binding = false

    private val baseRowHeight = JBUI.scale(24)

    internal val model = GenericModel()

    /**
     * The checkbox column is excluded from sorting. Without sort keys, refreshRows applies its own
     * selected-first order instead.
     */
    private val rowSorter = TableRowSorter(model).apply {
        if (selectColumnIndex >= 0) setSortable(selectColumnIndex, false)
    }

    /**
     * The table shares the model and sorter above. autoCreateRowSorter is turned off so the custom
     * sorter is not replaced.
     */
    private val table = FilterableTableTableClosure(this, model).apply {
        name = tableName
        setShowGrid(false)
        intercellSpacing = JBUI.emptySize()
        autoCreateRowSorter = false
        rowSorter = this@FilterableTable.rowSorter
        setFillsViewportHeight(true)
        rowHeight = baseRowHeight
        autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
    }

    /**
     * Lazy so the filter cells, and with them all filter maps, are built on first use in init,
     * after every field above is initialised.
     */
    private val filterRow: ColumnFilterRow by lazy {
        val cells = columns.map { spec -> buildFilterCell(spec) }
        ColumnFilterRow(table, cells).apply { name = "columnFilterRow" }
    }

    /**
     * Single-shot timer. restart on each edit means one refresh runs debounceMs after the last
     * keystroke, for example 120 ms after typing stops. The delay is kept at no less than 1.
     */
    private val debounceTimer = Timer(debounceMs.coerceAtLeast(1)) { refreshRows() }.apply { isRepeats = false }

    /**
     * Order matters here. Columns must be configured and listeners installed before setRows
     * triggers the first refresh and row-height pass.
     */
    init {
        name = "${tableName}Container"
        border = JBUI.Borders.empty()
        val scrollPane = JBScrollPane(table).apply {
            border = JBUI.Borders.emptyTop(4)
        }
        val header = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(table.tableHeader, BorderLayout.NORTH)
            add(filterRow, BorderLayout.CENTER)
        }
        // Header and filter row sit above the scroll pane instead of in its column header.
        scrollPane.setColumnHeaderView(null)
        add(header, BorderLayout.NORTH)
        add(scrollPane, BorderLayout.CENTER)
        configureColumns()
        installColumnWidthPersistence()
        installHeaderSelection()
        installSelectToggle()
        installRecordLinkClicks()
        installSelectKeyBinding()
        installRowActivation()
        setRows(rows)
    }

    /**
     * Lowercasing is done once per row here, so text filtering can compare against lower directly.
     * Calling it again replaces all rows and refreshes at once.
     */
    fun setRows(rows: List<T>) {
        prepared = rows.map { row ->
            Prepared(row, Array(columns.size) { index -> (columns[index] as? TextColumn<T>)?.value(row)?.lowercase() })
        }
        refreshRows()
    }

    fun refresh() = refreshRows()

    fun visibleRows(): List<T> = model.rows

    fun isInteractionEnabled(): Boolean = table.isEnabled

    fun columnNames(): List<String> = columns.map { it.title }

    /**
     * An unknown column key does nothing. binding stops the field's document listener from also
     * starting the debounce timer, and the refresh runs at once, not after the delay.
     */
    fun setTextFilter(columnKey: String, value: String) {
        val field = textFields[columnKey] ?: return
        binding = true
        try {
            field.text = value
            textFilters[columnKey]?.query = value
        } finally {
            binding = false
        }
        refreshRows()
    }

    /**
     * Clears every value and then turns on only the given ones, so an empty set leaves nothing
     * checked in that column. The button is re-synced from the filter, not the other way round.
     */
    fun setEnumFilter(columnKey: String, values: Set<Any>) {
        val filter = enumFilters[columnKey] ?: return
        filter.setAll(false)
        values.forEach { item -> filter.toggle(item, true) }
        enumButtons[columnKey]?.syncFromFilter()
        refreshRows()
    }

    /**
     * Replaces both the filter's value domain and the button's labels, then refreshes so rows are
     * checked against the new domain.
     */
    fun <E> updateEnumDomain(columnKey: String, domain: List<E>, itemLabels: List<Pair<E, String>>) {
        val filter = enumFilters[columnKey] ?: return
        filter.resetDomain(domain)
        enumButtons[columnKey]?.updateItems(itemLabels)
        refreshRows()
    }

    /**
     * Goes through a simulated click so that the same change callback as a user click runs.
     */
    fun cycleTriStateFilter(columnKey: String) {
        triStateCells[columnKey]?.doClick()
    }

    /**
     * Clears every kind of filter under one binding guard, so the text listeners and change
     * callbacks stay quiet and only the final refresh runs.
     */
    fun resetFilters() {
        binding = true
        try {
            textFilters.forEach { (name, filter) ->
                filter.query = ""
                textFields[name]?.text = ""
            }
            enumFilters.forEach { (name, filter) ->
                filter.reset()
                enumButtons[name]?.syncFromFilter()
            }
            triStateFilters.forEach { (name, filter) ->
                filter.state = TriState.OFF
                triStateCells[name]?.syncFromFilter()
            }
        } finally {
            binding = false
        }
        refreshRows()
    }

    /**
     * Turns each filter control on or off separately. The filter row panel itself is left as it
     * is.
     */
    fun setInteractionEnabled(enabled: Boolean) {
        table.isEnabled = enabled
        table.tableHeader.isEnabled = enabled
        textFields.values.forEach { it.isEnabled = enabled }
        enumButtons.values.forEach { it.isEnabled = enabled }
        triStateCells.values.forEach { it.isEnabled = enabled }
    }

    /**
     * Stores a single callback and replaces any earlier one; refreshRows calls it after every
     * refresh.
     */
    fun addSelectionListener(listener: () -> Unit) {
        selectionChanged = listener
    }

    /**
     * Also a single callback that replaces any earlier one; it is called with the row under a
     * double-click.
     */
    fun addRowActivationListener(listener: (T) -> Unit) {
        rowActivated = listener
    }

    /**
     * Computed from the visible rows only. It is DISABLED when the table has no select column.
     */
    fun headerSelectionState(): HeaderSelectionState = selectColumn?.headerState?.invoke(model.rows)
        ?: HeaderSelectionState.DISABLED

    /**
     * Same effect as a header checkbox click but with an explicit target value; it does nothing
     * without a select column.
     */
    fun toggleSelectAllForTest(selected: Boolean) {
        val column = selectColumn ?: return
        column.onSelectAllVisible(model.rows, selected)
        refreshRows()
    }

    /**
     * Builds the filter widget for one column, registers its filter on the shared RowFilters and
     * records both in the key maps. Plain and record-id columns get an empty transparent panel so
     * the filter row cells still line up with the columns.
     */
    private fun buildFilterCell(spec: TableColumnSpec<T>): JPanel = when (spec) {
        is SelectColumn<T> -> {
            val filter = filters.triStateSelect(FilterableTableSelectFilterSelectedClosure(spec))
            triStateFilters[spec.key] = filter
            val cell = TriStateFilterCheckBox(
                filter,
                spec.selectFilterTooltip,
                FilterableTableSelectFilterChangeClosure(this),
            ).apply { name = spec.filterName }
            triStateCells[spec.key] = cell
            cell.wrap()
        }

        is TextColumn<T> -> {
            // Index of this spec in columns, which is the same slot it uses in Prepared.lower.
            val preparedIndex = columns.indexOf(spec)
            val filter = filters.freeTextPrepared(FilterableTableTextFilterAccessorClosure(preparedIndex))
            textFilters[spec.key] = filter

            val field = JBTextField().apply {
                name = spec.filterName
                emptyText.text = spec.filterEmptyText
                accessibleContext.accessibleName = spec.title
            }
            // Text changes go through the debounced listener. The closure gets the filter and the
            // field so the query can follow the field's text.
            field.document.addDocumentListener(debouncedListener(FilterableTableBuildFilterCellClosure(filter, field)))
            textFields[spec.key] = field
            field.wrap()
        }

        is EnumColumn<T, *> -> buildEnumCell(spec.uncheckedCast())

        is BoolColumn<T> -> {
            val filter = filters.triStateSelect(FilterableTableBoolFilterSelectedClosure(spec))
            triStateFilters[spec.key] = filter
            val cell = TriStateFilterCheckBox(
                filter,
                spec.filterTooltip,
                FilterableTableBoolFilterChangeClosure(this),
            ).apply { name = spec.filterName }
            triStateCells[spec.key] = cell
            cell.wrap()
        }

        is PlainColumn<T> -> JPanel().apply { isOpaque = false }

        is RecordIdColumn<T> -> JPanel().apply { isOpaque = false }
    }

    /**
     * Multi-select filter seeded with the column's domain and default, shown as a popup button
     * whose "all" label comes from the bundle.
     */
    private fun buildEnumCell(spec: EnumColumn<T, Any?>): JPanel {
        val filter = filters.multiSelect(spec.domain, spec.default, FilterableTableBuildEnumCellFilterClosure(spec))
        enumFilters[spec.key] = filter
        val picker = MultiSelectFilterButton(
            spec.title,
            spec.itemLabels,
            filter,
            CaltanixBundle.message("review.filter.multiSelect.all"),
            FilterableTableEnumFilterLabelFormatClosure,
            FilterableTableEnumFilterChangeClosure(this),
        ).apply {
            name = spec.filterName
            accessibleContext.accessibleName = spec.title
        }
        enumButtons[spec.key] = picker
        return picker.wrap()
    }

    /**
     * Needed because the column's value type is unknown here, so the enum cell treats values as
     * Any?.
     */
    @Suppress("UNCHECKED_CAST")
    private fun EnumColumn<T, *>.uncheckedCast(): EnumColumn<T, Any?> = this as EnumColumn<T, Any?>

    /**
     * Puts a control in the centre of a transparent BorderLayout panel so it fills its filter-row
     * cell.
     */
    private fun Component.wrap(): JPanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        add(this@wrap, BorderLayout.CENTER)
    }

    /**
     * Each of the three document events goes through run. Edits made while binding are ignored. A
     * zero or negative debounceMs refreshes on every edit, otherwise the timer is restarted.
     */
    private fun debouncedListener(apply: () -> Unit): DocumentListener = object : DocumentListener {
        override fun insertUpdate(event: DocumentEvent) = run()
        override fun removeUpdate(event: DocumentEvent) = run()
        override fun changedUpdate(event: DocumentEvent) = run()

        private fun run() {
            if (binding) return
            apply()
            if (debounceMs <= 0) refreshRows() else debounceTimer.restart()
        }
    }

    /**
     * Change hook for the checkbox and multi-select filter controls. It is skipped while binding
     * so that code-driven updates refresh only once.
     */
    internal fun onUserFilterChanged() {
        if (!binding) refreshRows()
    }

    /**
     * Column index and spec index are the same here, because the column model still matches the
     * model order when this runs from init.
     */
    private fun configureColumns() {
        columns.forEachIndexed { index, spec ->
            val column = table.columnModel.getColumn(index)
            column.minWidth = spec.minimumWidth
            // A stored width below the minimum is dropped for the default. For example, a saved 30
            // with a minimum of 40 gives defaultWidth.
            val width = layoutStore.load(spec.key)?.takeIf { it >= spec.minimumWidth } ?: spec.defaultWidth
            column.preferredWidth = width
            column.width = width
            when (spec) {
                is SelectColumn<T> -> {
                    column.headerRenderer = SelectAllHeaderRenderer(spec)
                    column.cellRenderer = SelectionCellRenderer(spec)
                }

                is BoolColumn<T> -> column.cellRenderer = BoolCellRenderer(spec)

                is RecordIdColumn<T> -> column.cellRenderer = RecordIdCellRenderer(spec)

                else -> column.cellRenderer = TextCellRenderer()
            }
        }
    }

    /**
     * Saves after any mouse release on the header, which also covers the end of a drag-resize.
     * Each model column is mapped to its view position, because getColumn takes a view index.
     */
    private fun installColumnWidthPersistence() {
        table.tableHeader.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(event: MouseEvent) {
                layoutStore.save(columns.mapIndexed { index, spec ->
                    spec.key to table.columnModel.getColumn(table.convertColumnIndexToView(index)).width
                }.toMap())
            }
        })
    }

    /**
     * A left click on the select column's header selects all visible rows unless they are already
     * all CHECKED. UNCHECKED and INDETERMINATE both lead to select-all, and CHECKED leads to
     * deselect-all.
     */
    private fun installHeaderSelection() {
        val column = selectColumn ?: return
        table.tableHeader.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (!table.tableHeader.isEnabled || event.button != MouseEvent.BUTTON1) return
                val viewColumn = table.tableHeader.columnAtPoint(event.point)
                if (viewColumn < 0 || table.convertColumnIndexToModel(viewColumn) != selectColumnIndex) return
                val next = headerSelectionState() != HeaderSelectionState.CHECKED
                column.onSelectAllVisible(model.rows, next)
                refreshRows()
            }
        })
    }

    /**
     * A left click in the checkbox column flips that one row. The view row is converted to a model
     * row so that the sorted order does not pick the wrong row.
     */
    private fun installSelectToggle() {
        val column = selectColumn ?: return
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (!table.isEnabled || event.button != MouseEvent.BUTTON1) return
                val viewColumn = table.columnAtPoint(event.point)
                if (viewColumn < 0 || table.convertColumnIndexToModel(viewColumn) != selectColumnIndex) return
                val viewRow = table.rowAtPoint(event.point)
                if (viewRow < 0) return
                toggleRow(column, model.rows[table.convertRowIndexToModel(viewRow)])
            }
        })
    }

    /**
     * Nothing is installed without both a URL callback and a record-id column.
     */
    private fun installRecordLinkClicks() {
        val open = onOpenRecordUrl ?: return
        val linkColumn = columns.indexOfFirst { it is RecordIdColumn }
        if (linkColumn < 0) return
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (!table.isEnabled || event.button != MouseEvent.BUTTON1) return
                val viewRow = table.rowAtPoint(event.point).takeIf { it >= 0 } ?: return
                val viewColumn = table.columnAtPoint(event.point).takeIf { it >= 0 } ?: return
                if (table.convertColumnIndexToModel(viewColumn) != linkColumn) return
                val spec = columns[linkColumn] as? RecordIdColumn<T> ?: return
                val row = model.rows[table.convertRowIndexToModel(viewRow)]
                val cell = table.getCellRect(viewRow, viewColumn, false)
                // Builds a fresh renderer at the cell's size and lays it out to find where each
                // link sits. The click point is then moved into cell-local coordinates, and a
                // click outside every HyperlinkLabel, or on an id with no URL, does nothing.
                val renderer = RecordIdCellRenderer(spec).apply {
                    getTableCellRendererComponent(table, null, false, false, viewRow, viewColumn)
                    setSize(cell.width, cell.height.coerceAtLeast(1))
                    doLayout()
                }
                val point = Point(event.point.x - cell.x, event.point.y - cell.y)
                val child = renderer.components.firstOrNull { it is HyperlinkLabel && it.bounds.contains(point) }
                    ?: return
                val id = (child as HyperlinkLabel).text
                open(spec.urlOf(row, id) ?: return)
            }
        })
    }

    /**
     * Rows that cannot be selected are ignored. The log line records the state before and after,
     * so a callback that did not apply the change can be seen.
     */
    private fun toggleRow(column: SelectColumn<T>, row: T) {
        if (!column.selectable(row)) return
        val was = column.isSelected(row)
        column.onSetSelected(row, !was)
        LOG.info(
            "[sfdeploy-ui] ${table.name}: select toggled was=$was now=${column.isSelected(row)}"
        )
        refreshRows()
    }

    /**
     * Space toggles every selected table row that can be selected. The target is the opposite of
     * "all already selected": with three rows of which two are selected, all three become
     * selected.
     */
    private fun installSelectKeyBinding() {
        val column = selectColumn ?: return
        table.inputMap.put(KeyStroke.getKeyStroke("SPACE"), TOGGLE_SELECTION_ACTION)
        table.actionMap.put(TOGGLE_SELECTION_ACTION, object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                if (!table.isEnabled) return
                val affected = table.selectedRows.map { view -> model.rows[table.convertRowIndexToModel(view)] }
                    .filter { column.selectable(it) }
                if (affected.isEmpty()) return
                val target = !affected.all { column.isSelected(it) }
                affected.forEach { column.onSetSelected(it, target) }
                refreshRows()
                // The data change in refreshRows can clear the table selection, and selected-first
                // ordering can move rows. The affected rows are found again by identity and
                // selected again in their new view positions.
                affected.forEach { row ->
                    val modelRow = model.rows.indexOfFirst { it === row }
                    if (modelRow < 0) return@forEach
                    val viewRow = table.convertRowIndexToView(modelRow)
                    if (viewRow >= 0) table.addRowSelectionInterval(viewRow, viewRow)
                }
            }
        })
    }

    private fun installRowActivation() {
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // Only a left double-click counts, and not on the checkbox column, so fast
                // toggling does not also activate the row.
                if (!table.isEnabled || event.clickCount != 2 || event.button != MouseEvent.BUTTON1) return

                val viewRow = table.rowAtPoint(event.point).takeIf { it >= 0 } ?: return
                val viewColumn = table.columnAtPoint(event.point)
                if (viewColumn >= 0 && table.convertColumnIndexToModel(viewColumn) == selectColumnIndex) return

                activateRow(viewRow)
            }

            // Checked on both press and release because the popup trigger comes on a different
            // event depending on the platform.
            override fun mousePressed(event: MouseEvent) = showPopupIfNeeded(event)

            override fun mouseReleased(event: MouseEvent) = showPopupIfNeeded(event)
        })
    }

    /**
     * The row under the pointer is selected first, unless it is already the lead selection. Rows
     * with no actions get no menu, and each item runs its action on the row captured at open time.
     */
    private fun showPopupIfNeeded(event: MouseEvent) {
        if (!event.isPopupTrigger || !table.isEnabled) return
        val viewRow = table.rowAtPoint(event.point).takeIf { it >= 0 } ?: return
        val row = model.rows[table.convertRowIndexToModel(viewRow)]
        val actions = rowActions(row).takeIf { it.isNotEmpty() } ?: return
        if (table.selectedRow != viewRow) table.setRowSelectionInterval(viewRow, viewRow)

        JBPopupMenu().apply {
            actions.forEach { action ->
                add(JMenuItem(action.label).apply { addActionListener { action.perform(row) } })
            }
        }.show(table, event.x, event.y)
    }

    @TestOnly
    internal fun rowActionLabelsForTest(viewRow: Int): List<String> =
        rowActions(model.rows[table.convertRowIndexToModel(viewRow)]).map { it.label }

    @TestOnly
    internal fun performRowActionForTest(viewRow: Int, index: Int) {
        val row = model.rows[table.convertRowIndexToModel(viewRow)]
        rowActions(row).getOrNull(index)?.perform?.invoke(row)
    }

    /**
     * Turns the view row into its row object through the sorter before calling the activation
     * listener.
     */
    private fun activateRow(viewRow: Int) = rowActivated(model.rows[table.convertRowIndexToModel(viewRow)])

    @TestOnly
    internal fun activateRowForTest(viewRow: Int) = activateRow(viewRow)

    /**
     * The pipeline every change ends in: filter, then order selected rows first when the user has
     * no sort active, then replace the model rows, re-measure record-id row heights, repaint the
     * header checkbox and notify the selection listener.
     */
    private fun refreshRows() {
        val visible = filters.visibleRows(prepared).map { it.row }
        model.rows = if (rowSorter.sortKeys.isEmpty()) defaultOrder(visible) else visible
        model.fireTableDataChanged()
        updateRecordIdRowHeights()
        table.tableHeader.repaint()
        selectionChanged()
    }

    /**
     * A row with zero or one id keeps the base height. Otherwise a renderer is laid out at the
     * column width with an unbounded height, and its preferred height is used, but never less than
     * the base. Three links that need 60 px give 60, a single link gives 24 scaled.
     */
    private fun updateRecordIdRowHeights() {
        val linkColumn = columns.indexOfFirst { it is RecordIdColumn }
        if (linkColumn < 0) return
        val spec = columns[linkColumn] as? RecordIdColumn<T> ?: return
        val viewColumn = table.convertColumnIndexToView(linkColumn)
        val minimum = baseRowHeight
        for (viewRow in 0 until table.rowCount) {
            val row = model.rows[table.convertRowIndexToModel(viewRow)]
            if (spec.ids(row).size <= 1) {
                if (table.getRowHeight(viewRow) != minimum) table.setRowHeight(viewRow, minimum)
                continue
            }
            val renderer = RecordIdCellRenderer(spec)
            renderer.getTableCellRendererComponent(table, null, false, false, viewRow, viewColumn)
            // A view column below zero falls back to the spec's default width.
            val width = if (viewColumn >= 0) table.columnModel.getColumn(viewColumn).width else spec.defaultWidth
            renderer.setSize(width.coerceAtLeast(1), Short.MAX_VALUE.toInt())
            renderer.doLayout()
            val height = maxOf(minimum, renderer.preferredSize.height)
            if (table.getRowHeight(viewRow) != height) table.setRowHeight(viewRow, height)
        }
    }

    @TestOnly
    internal fun recordLinkCenterForTest(viewRow: Int, viewColumn: Int, linkIndex: Int): Point? {
        val column = columns.getOrNull(table.convertColumnIndexToModel(viewColumn)) as? RecordIdColumn<T> ?: return null
        if (viewRow !in 0 until table.rowCount) return null
        val cell = table.getCellRect(viewRow, viewColumn, false)
        if (cell.width <= 0 || cell.height <= 0) return null
        val renderer = RecordIdCellRenderer(column).apply {
            getTableCellRendererComponent(table, null, false, false, viewRow, viewColumn)
            setSize(cell.width, cell.height)
            doLayout()
        }
        val link = renderer.components.filterIsInstance<HyperlinkLabel>().getOrNull(linkIndex) ?: return null
        return Point(cell.x + link.x + link.width / 2, cell.y + link.y + link.height / 2)
    }

    /**
     * partition keeps the relative order inside each group. Rows [a, b*, c, d*], with * selected,
     * become [b*, d*, a, c]. Without a select column the rows are returned unchanged.
     */
    private fun defaultOrder(rows: List<T>): List<T> {
        val column = selectColumn ?: return rows
        val (selected, unselected) = rows.partition { column.isSelected(it) }
        return selected + unselected
    }

    /**
     * Holds only the visible, ordered rows and is read-only. refreshRows replaces rows and fires
     * the change itself.
     */
    internal inner class GenericModel : AbstractTableModel() {
        var rows: List<T> = emptyList()
        override fun getRowCount() = rows.size
        override fun getColumnCount() = columns.size
        override fun getColumnName(column: Int) = columns[column].title
        /**
         * Boolean class for the checkbox-like columns lets the sorter and renderers treat them as
         * booleans.
         */
        override fun getColumnClass(columnIndex: Int): Class<*> = when (columns[columnIndex]) {
            is SelectColumn<T>, is BoolColumn<T> -> java.lang.Boolean::class.java
            else -> String::class.java
        }

        override fun isCellEditable(rowIndex: Int, columnIndex: Int) = false
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val row = rows[rowIndex]
            return when (val spec = columns[columnIndex]) {
                is SelectColumn<T> -> spec.isSelected(row)
                is TextColumn<T> -> spec.value(row)
                is EnumColumn<T, *> -> spec.display(row)
                is BoolColumn<T> -> spec.value(row)
                is PlainColumn<T> -> spec.value(row)
                is RecordIdColumn<T> -> spec.ids(row).joinToString("\n")
            }
        }
    }

    /**
     * When a select column exists, rows that cannot be selected are drawn with the inactive
     * colour, except when highlighted, and each cell shows the select column's tooltip for its
     * row.
     */
    private inner class TextCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also {
            val spec = selectColumn
            if (spec != null) {
                val modelRow = model.rows[table.convertRowIndexToModel(row)]
                if (!spec.selectable(modelRow) && !isSelected) foreground = UIUtil.getInactiveTextColor()
                toolTipText = spec.tooltip(modelRow)
            }
        }
    }

    /**
     * One checkbox reused for every cell. Every property is set again on each call, so no state
     * carries over from the row painted before.
     */
    private inner class SelectionCellRenderer(private val spec: SelectColumn<T>) : JCheckBox(), TableCellRenderer {
        init {
            horizontalAlignment = CENTER
            isOpaque = true
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            val modelRow = this@FilterableTable.model.rows[table.convertRowIndexToModel(row)]
            this.isSelected = value == true
            // A disabled table, or a row that cannot be selected, shows a greyed checkbox.
            isEnabled = table.isEnabled && spec.selectable(modelRow)
            background = if (isSelected) table.selectionBackground else table.background
            foreground = if (isSelected) table.selectionForeground else table.foreground
            toolTipText = spec.tooltip(modelRow)
            return this
        }
    }

    /**
     * Always disabled, so a boolean column only displays its value and never looks editable.
     */
    private inner class BoolCellRenderer(@Suppress("unused") private val spec: BoolColumn<T>) : JCheckBox(),
        TableCellRenderer {
        init {
            horizontalAlignment = CENTER
            isOpaque = true
            isEnabled = false
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            this.isSelected = value == true
            background = if (isSelected) table.selectionBackground else table.background
            return this
        }
    }

    /**
     * Stacks one line per id, as a link when the column gives a URL and as plain text otherwise.
     * Children are removed and rebuilt on every call, and the click handler and height pass depend
     * on that layout.
     */
    private inner class RecordIdCellRenderer(private val spec: RecordIdColumn<T>) : JPanel(), TableCellRenderer {
        init {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = true
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            removeAll()
            val modelRow = model.rows[table.convertRowIndexToModel(row)]
            background = if (isSelected) table.selectionBackground else table.background
            spec.ids(modelRow).forEach { id ->
                val url = spec.urlOf(modelRow, id)
                if (url != null) {
                    val link = HyperlinkLabel(id).apply {
                        name = "health.recordId.link"
                        toolTipText = url
                        setHyperlinkText(id)
                    }
                    add(link)
                } else {
                    val text = JBLabel(id).apply { name = "health.recordId.text" }
                    add(text)
                }
            }
            return this
        }
    }

    /**
     * The header checkbox mirrors headerSelectionState. It is checked for CHECKED and
     * INDETERMINATE and disabled for DISABLED or a disabled header.
     */
    private inner class SelectAllHeaderRenderer(private val spec: SelectColumn<T>) : JCheckBox(), TableCellRenderer {
        init {
            horizontalAlignment = CENTER
            isOpaque = false
            getAccessibleContext().accessibleName = spec.headerTooltip
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            val state = headerSelectionState()
            this.isSelected = state == HeaderSelectionState.CHECKED || state == HeaderSelectionState.INDETERMINATE
            isEnabled = state != HeaderSelectionState.DISABLED && table.tableHeader.isEnabled
            // INDETERMINATE is passed to the look and feel through this client property. Setting
            // it back to null stops a partial mark from staying on the reused component.
            putClientProperty(
                "JButton.selectedState",
                if (state == HeaderSelectionState.INDETERMINATE) "indeterminate" else null
            )
            toolTipText = spec.headerTooltip
            return this
        }
    }

    private companion object {
        private val LOG = Logger.getInstance(FilterableTable::class.java)
        /**
         * Default delay in milliseconds between the last text edit and the refresh.
         */
        const val DEFAULT_DEBOUNCE_MS = 120
        /**
         * Shared key tying the Space keystroke in the input map to its action in the action map.
         */
        private const val TOGGLE_SELECTION_ACTION = "caltanix.toggleSelection"
    }
}
