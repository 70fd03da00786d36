/*
 * A Swing panel that shows the result of a target health check as a filterable table of findings
 * and lets the user choose which fixable findings to correct before deploying. Each call to render
 * copies a WorkflowState.TargetHealth into the labels, the table rows and the visibility and
 * enabled state of every button. The selectedFindings set is shared state: the select column's
 * lambdas write to it, while headerStateFor, updateFixEnabled and the Fix button's index list read
 * from it. Until render is first called, the table has no rows, no record links are built, and the
 * Fix and Deploy buttons stay hidden.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.components.EnumColumn
import io.caltanix.intellij.ui.components.FilterableTable
import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.components.RecordIdColumn
import io.caltanix.intellij.ui.components.SelectColumn
import io.caltanix.intellij.ui.components.TableColumnSpec
import io.caltanix.intellij.ui.components.TextColumn
import io.caltanix.intellij.ui.model.ActiveOperation
import io.caltanix.intellij.ui.model.TargetHealthFinding
import io.caltanix.intellij.ui.model.TargetHealthFindingKind
import io.caltanix.intellij.ui.model.WorkflowState
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Holds one target-check/fix/manual decision state. View-only data is finding
 * rows, dependents, refusals, busy text, and warning text; readable state is
 * checkbox selections, the busy flag, and the current target URL; actions are
 * fix/manual deploy/recheck/cancel callbacks.
 */
class TargetHealthPanel(
    private val onFix: (List<Int>) -> Unit,
    private val onDeployWithoutFixing: () -> Unit,
    private val onDeploy: () -> Unit,
    private val onRecheck: () -> Unit,
    private val onCancel: () -> Unit,
    private val onCancelOperation: () -> Unit = {},
) : JBPanel<TargetHealthPanel>(BorderLayout()) {

    // Its text is set on each render, wrapped in html so that long messages wrap inside the label.
    private val descriptionLabel = JBLabel().apply { name = "targetHealthDescriptionLabel" }
    private val contextLabel = JBLabel().apply { name = "targetHealthContextLabel" }
    // Set by render from whether an operation is active. It decides what Cancel does, and render
    // uses it to disable deploy, recheck, fix and table interaction.
    private var busy: Boolean = false
    // Null until the first render, so recordUrl returns null and record ids get no links before
    // then.
    private var targetBaseUrl: String? = null
    // Pair of session id and findings from the last reseed. The -1L start differs from any
    // nonnegative session id, so the first render with such an id reseeds. The comparison is pair
    // equality, which compares the findings lists element by element.
    private var lastSeed: Pair<Long, List<TargetHealthFinding>> = -1L to emptyList()

    /** Findings the user has selected for correction (fixable ones only). */
    internal val selectedFindings: LinkedHashSet<TargetHealthFinding> = LinkedHashSet()

    /**
     * The findings table: Select / Kind / Object / Record / Record ids / Bundles /
     * Problem / Fix columns, each with its own filter. Only fixable rows can be
     * checked; record ids open as links to the target org.
     */
    private val findingTable: FilterableTable<TargetHealthFinding> = FilterableTable(
        tableName = "targetHealthTable",
        columns = listOf<TableColumnSpec<TargetHealthFinding>>(
            SelectColumn(
                key = "health.select",
                isSelected = TargetHealthPanelFindingSelectedClosure(this),
                onSetSelected = { row, checked ->
                    if (!row.fixable) false
                    else if (checked) selectedFindings.add(row) else selectedFindings.remove(row)
                },
                onSelectAllVisible = { rows, checked ->
                    rows.forEach { if (it.fixable) { if (checked) selectedFindings.add(it) else selectedFindings.remove(it) } }
                },
                selectable = { it.fixable },
                headerTooltip = CaltanixBundle.message("targetHealth.selectAllHeader"),
                headerState = { visible -> headerStateFor(visible) },
                selectFilterTooltip = TargetHealthPanelSelectFilterTooltipClosure,
                filterName = "targetHealthSelectFilter",
            ),
            EnumColumn(
                key = "health.kind",
                title = CaltanixBundle.message("targetHealth.column.kind"),
                value = { it.kind },
                display = TargetHealthPanelKindDisplayClosure(this),
                domain = listOf(
                    TargetHealthFindingKind.UNFIXABLE,
                    TargetHealthFindingKind.DUPLICATE,
                    TargetHealthFindingKind.MISSING_CATALOG,
                ),
                default = setOf(
                    TargetHealthFindingKind.UNFIXABLE,
                    TargetHealthFindingKind.DUPLICATE,
                    TargetHealthFindingKind.MISSING_CATALOG,
                ),
                itemLabels = listOf(
                    TargetHealthFindingKind.UNFIXABLE to CaltanixBundle.message("targetHealth.kind.unfixable"),
                    TargetHealthFindingKind.DUPLICATE to CaltanixBundle.message("targetHealth.kind.duplicate"),
                    TargetHealthFindingKind.MISSING_CATALOG to CaltanixBundle.message("targetHealth.kind.missingCatalog"),
                ),
                filterName = "targetHealthKindFilter",
                defaultWidth = JBUI.scale(150),
                minimumWidth = JBUI.scale(110),
            ),
            TextColumn(
                key = "health.object",
                title = CaltanixBundle.message("targetHealth.column.object"),
                value = { it.objectName },
                filterName = "targetHealthObjectFilter",
                filterEmptyText = CaltanixBundle.message("targetHealth.filter.object"),
                defaultWidth = JBUI.scale(200),
                minimumWidth = JBUI.scale(120),
            ),
            TextColumn(
                key = "health.record",
                title = CaltanixBundle.message("targetHealth.column.record"),
                value = TargetHealthPanelRecordLabelClosure,
                filterName = "targetHealthRecordFilter",
                filterEmptyText = CaltanixBundle.message("targetHealth.filter.record"),
                defaultWidth = JBUI.scale(320),
                minimumWidth = JBUI.scale(140),
            ),
            RecordIdColumn(
                key = "health.recordIds",
                title = CaltanixBundle.message("targetHealth.column.recordIds"),
                ids = { it.recordIds },
                urlOf = { _, id -> recordUrl(targetBaseUrlOf(), id) },
            ),
            TextColumn(
                key = "health.bundles",
                title = CaltanixBundle.message("targetHealth.column.bundles"),
                value = TargetHealthPanelBundlesClosure,
                filterName = "targetHealthBundlesFilter",
                filterEmptyText = CaltanixBundle.message("targetHealth.filter.bundles"),
                defaultWidth = JBUI.scale(220),
                minimumWidth = JBUI.scale(120),
            ),
            TextColumn(
                key = "health.problem",
                title = CaltanixBundle.message("targetHealth.column.problem"),
                value = { it.problem },
                filterName = "targetHealthProblemFilter",
                filterEmptyText = CaltanixBundle.message("targetHealth.filter.problem"),
                defaultWidth = JBUI.scale(420),
                minimumWidth = JBUI.scale(160),
            ),
            TextColumn(
                key = "health.fix",
                title = CaltanixBundle.message("targetHealth.column.fix"),
                value = { it.fix },
                filterName = "targetHealthFixFilter",
                filterEmptyText = CaltanixBundle.message("targetHealth.filter.fix"),
                defaultWidth = JBUI.scale(420),
                minimumWidth = JBUI.scale(160),
            ),
        ),
        onOpenRecordUrl = TargetHealthPanelOpenRecordUrlClosure,
    ).apply { name = "targetHealthTableContainer" }

    // Hidden until a render reports more than zero dependents.
    private val dependentsLabel = JBLabel().apply {
        name = "targetHealthDependentsLabel"
        isVisible = false
    }
    // Read-only and word-wrapped. Render fills it with one refusal per line.
    private val refusalsArea = JTextArea().apply {
        name = "targetHealthRefusalsArea"
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
    }
    // Its height is capped at 72 scaled pixels, so a long refusal list scrolls instead of pushing
    // the buttons down. It is hidden when there are no refusals.
    private val refusalsScrollPane = JBScrollPane(refusalsArea).apply {
        name = "targetHealthRefusalsScrollPane"
        preferredSize = Dimension(0, JBUI.scale(72))
        maximumSize = Dimension(Int.MAX_VALUE, JBUI.scale(72))
        isVisible = false
    }
    // Wrapped in html so the warning wraps. Render shows it only when the state reports something
    // fixable.
    private val irreversibleLabel = JBLabel("<html>${CaltanixBundle.message("targetHealth.irreversible")}</html>").apply {
        name = "targetHealthIrreversibleLabel"
    }
    // Sends the sorted indices of the checked fixable findings. It is hidden until a render with a
    // fixable state.
    private val fixButton = JButton(CaltanixBundle.message("targetHealth.fix")).apply {
        name = "targetHealthFixButton"
        addActionListener { onFix(selectedFindingIndices()) }
        isVisible = false
    }
    private val deployWithoutFixingButton = JButton(CaltanixBundle.message("targetHealth.deployWithoutFixing")).apply {
        name = "targetHealthDeployWithoutFixingButton"
        addActionListener { onDeployWithoutFixing() }
    }
    // Render shows exactly one of Deploy and Deploy without fixing: Deploy when there are no
    // findings, the other button otherwise.
    private val deployButton = JButton(CaltanixBundle.message("targetHealth.deploy")).apply {
        name = "targetHealthDeployButton"
        addActionListener { onDeploy() }
        isVisible = false
    }
    private val recheckButton = JButton(CaltanixBundle.message("targetHealth.recheck")).apply {
        name = "targetHealthRecheckButton"
        addActionListener { onRecheck() }
    }
    private val cancelButton = JButton(CaltanixBundle.message("common.cancel")).apply {
        name = "targetHealthCancelButton"
        // While an operation runs, this cancels it through onCancelOperation, which does nothing
        // unless a callback is given. Otherwise it leaves the flow through onCancel.
        addActionListener { if (busy) onCancelOperation() else onCancel() }
    }
    // Shows the busy text on the left of the control bar, only while busy.
    private val busyStatusLabel = JBLabel().apply {
        name = "targetHealthBusyStatusLabel"
        isVisible = false
    }

    // The selection listener keeps Fix enablement in step with the checkboxes between renders,
    // since render is not called when a user toggles a row.
    init {
        border = JBUI.Borders.empty(8, 16, 16, 16)
        add(createHeader(), BorderLayout.NORTH)
        add(createBody(), BorderLayout.CENTER)
        findingTable.addSelectionListener { updateFixEnabled() }
    }

    /**
     * Re-seeds the selection with the fixable findings and resets the column
     * filters only when the session id or the findings change, so re-renders of
     * the same check (such as a busy flip) keep the user's choices.
     */
    fun render(state: WorkflowState.TargetHealth) {
        targetBaseUrl = state.targetBaseUrl
        // Any non-null active operation counts as busy, whatever its kind.
        busy = state.activeOperation != null
        // The description switches to the clean-target message when the list of findings is empty.
        descriptionLabel.text = "<html>${
            if (state.findings.isEmpty()) CaltanixBundle.message("targetHealth.description.clean")
            else CaltanixBundle.message("targetHealth.description")
        }</html>"
        contextLabel.text = CaltanixBundle.message("review.context", state.sourceAlias, state.targetAlias)
        // The same session with an equal findings list skips the reseed, so a busy flip keeps the
        // user's unchecked rows.
        val seed = state.sessionId to state.findings
        if (seed != lastSeed) {
            lastSeed = seed
            // Cleared first so findings from an earlier check cannot stay selected alongside the
            // new ones.
            selectedFindings.clear()
            // Seed the selection with every fixable finding.
            selectedFindings.addAll(state.findings.filter { it.fixable })
            // Filters are reset so filters left from a previous check cannot hide new findings.
            findingTable.resetFilters()
        }
        // Rows are set after the reseed so the checkboxes reflect the new selection when the table
        // draws.
        findingTable.setRows(state.findings)
        // The Fix button's visibility follows state.fixable, not the rows, so findings may show
        // with no Fix button.
        fixButton.isVisible = state.fixable
        deployWithoutFixingButton.isVisible = state.findings.isNotEmpty()
        deployButton.isVisible = state.findings.isEmpty()
        findingTable.isVisible = state.findings.isNotEmpty()
        irreversibleLabel.isVisible = state.fixable
        // The count is formatted into the message every time, but the label is shown only for a
        // positive count.
        dependentsLabel.text = CaltanixBundle.message("targetHealth.dependents", state.dependents)
        dependentsLabel.isVisible = state.dependents > 0
        // For example, refusals ["a", "b"] become the text "a\nb".
        refusalsArea.text = state.fixRefusals.joinToString("\n")
        refusalsScrollPane.isVisible = state.fixRefusals.isNotEmpty()
        busyStatusLabel.text = busyText(state.activeOperation)
        busyStatusLabel.isVisible = busy
        // Interaction is disabled while busy so the selection cannot change under a running
        // operation.
        findingTable.setInteractionEnabled(!busy)
        deployWithoutFixingButton.isEnabled = !busy
        deployButton.isEnabled = !busy
        recheckButton.isEnabled = !busy
        // Called after busy is updated, because Fix enablement depends on it.
        updateFixEnabled()
        // Cancel stays enabled even while busy, because it is the only way to stop a running
        // operation.
        cancelButton.isEnabled = true
    }

    // The insertion order of the set follows click order, so the indices are sorted. For example,
    // checking index 5 and then index 2 sends [2, 5].
    private fun selectedFindingIndices(): List<Int> =
        selectedFindings.filter { it.fixable }.map { it.index }.sorted()

    /** Fix is only enabled while at least one fixable finding is checked and nothing is running. */
    internal fun updateFixEnabled() {
        fixButton.isEnabled = !busy && selectedFindingIndices().isNotEmpty()
    }

    /**
     * The tri-state of the header toggle over the VISIBLE rows — DISABLED when no
     * visible row is fixable (nothing a header click could select), otherwise
     * UNCHECKED, CHECKED or INDETERMINATE by how many fixable rows are selected.
     */
    internal fun headerStateFor(visible: List<TargetHealthFinding>): HeaderSelectionState {
        // Only visible rows count. Selected rows hidden by a filter do not affect the header.
        val fixable = visible.filter { it.fixable }
        if (fixable.isEmpty()) return HeaderSelectionState.DISABLED
        // For example, 3 visible fixable rows with 2 selected give INDETERMINATE. With 3 selected
        // the result is CHECKED.
        val selected = fixable.count { it in selectedFindings }
        return when (selected) {
            0 -> HeaderSelectionState.UNCHECKED
            fixable.size -> HeaderSelectionState.CHECKED
            else -> HeaderSelectionState.INDETERMINATE
        }
    }

    // Kinds other than the two known ones, and no operation at all, give empty text. A busy label
    // can therefore be blank.
    private fun busyText(activeOperation: ActiveOperation?): String =
        when (activeOperation?.kind) {
            "checkTargetHealth" -> CaltanixBundle.message("targetHealth.busy.check")
            "fixTargetHealth" -> CaltanixBundle.message("targetHealth.busy.fix")
            else -> ""
        }

    // Stacks the description and context vertically, with 4 and 8 scaled-pixel gaps.
    private fun createHeader(): JPanel = JBPanel<JBPanel<*>>().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        add(descriptionLabel)
        add(Box.createVerticalStrut(JBUI.scale(4)))
        add(contextLabel)
        add(Box.createVerticalStrut(JBUI.scale(8)))
    }

    // The table fills the center. The irreversible warning, the dependents count and the refusals
    // sit stacked below it, and the control bar sits at the bottom.
    private fun createBody(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            add(findingTable, BorderLayout.CENTER)
            add(JBPanel<JBPanel<*>>().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
                add(irreversibleLabel)
                add(dependentsLabel)
                add(refusalsScrollPane)
            }, BorderLayout.SOUTH)
        }, BorderLayout.CENTER)
        add(createControlBar(), BorderLayout.SOUTH)
    }

    // The busy status sits on the left. The buttons are right-aligned in the order they are added,
    // which puts Fix at the far right.
    private fun createControlBar(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.emptyTop(8)
        add(busyStatusLabel, BorderLayout.WEST)
        add(JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(cancelButton)
            add(recheckButton)
            add(deployButton)
            add(deployWithoutFixingButton)
            add(fixButton)
        }, BorderLayout.EAST)
    }

    // The record id column's urlOf lambda calls this when it builds a link, so it picks up the
    // base URL from the latest render.
    internal fun targetBaseUrlOf(): String? = targetBaseUrl

    /**
     * Builds a record URL from the target base URL and a record id. Only
     * `https://` bases are handled, and the id must be 15 or 18 ASCII letters or
     * digits. Anything else returns null (no link is created).
     */
    internal fun recordUrl(base: String?, id: String): String? {
        if (base.isNullOrEmpty() || !base.startsWith("https://")) return null
        if (!isValidRecordId(id)) return null
        return base.trimEnd('/') + "/" + id
    }

    // Checks explicit ranges, so non-ASCII letters or digits fail, and so does a 16-character id.
    private fun isValidRecordId(id: String): Boolean =
        (id.length == 15 || id.length == 18) && id.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }

    // The when has no else branch, so adding a kind to the enum stops this from compiling until a
    // label is given here.
    internal fun kindLabel(kind: TargetHealthFindingKind): String = when (kind) {
        TargetHealthFindingKind.UNFIXABLE -> CaltanixBundle.message("targetHealth.kind.unfixable")
        TargetHealthFindingKind.DUPLICATE -> CaltanixBundle.message("targetHealth.kind.duplicate")
        TargetHealthFindingKind.MISSING_CATALOG -> CaltanixBundle.message("targetHealth.kind.missingCatalog")
    }
}
