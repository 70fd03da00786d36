/*
 * Shows Apex test candidates in a filterable table with a checkbox column, keeps the checked test
 * names in one shared set, and passes them on through the deploy and export callbacks. The caller
 * drives it through render, which stores the context flags and reseeds the selection from
 * preselected candidates only when the session id or candidate list changes. Every change to the
 * selection, from render or either selection button, ends with updateSummary then
 * updateEnabledState, so the summary and buttons stay in step. The busy flag, set from
 * activeOperation, disables the controls and decides whether progress updates are accepted.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.components.DeployButtonRow
import io.caltanix.intellij.ui.components.EnumColumn
import io.caltanix.intellij.ui.components.FilterableTable
import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.components.ProgressStatusLine
import io.caltanix.intellij.ui.components.SelectColumn
import io.caltanix.intellij.ui.components.TextColumn
import io.caltanix.intellij.ui.components.ToolbarRowPanel
import io.caltanix.intellij.ui.model.ActiveOperation
import io.caltanix.intellij.ui.model.ApexTestCandidate
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.ProgressUpdate
import io.caltanix.intellij.ui.model.TestOrigin
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel

/**
 * Apex **test** selection panel. Renders the candidate tests, lets
 * the user toggle individual tests, and hands the selected Apex test
 * names to the deploy callback.
 *
 * The candidate table has no `TYPE` column — all candidates are
 * Apex tests, so the column adds no information.
 */
internal class ApexTestSelectionPanel(
    internal val onDeploy: (Set<String>, DeployMode?) -> Unit,
    private val onBack: () -> Unit,
    private val onCancel: () -> Unit,
    private val onExportSession: (Set<String>) -> Unit = ApexTestSelectionPanelExportSessionClosure,
) : JBPanel<ApexTestSelectionPanel>(BorderLayout()) {

    /**
     * Text is set on each render from the source and target aliases.
     */
    private val contextLabel = JBLabel().apply { name = "apexTestContextLabel" }
    /**
     * Checked test names. Readers go through currentSelection, which filters by allCandidates, so
     * output order follows candidate order rather than insertion order.
     */
    internal val selectedTests = linkedSetOf<String>()
    /**
     * The selection closures are given the panel itself, while the other closures get nothing. The
     * origin filter starts with both SESSION and TARGET chosen, so no row is hidden by origin at
     * first.
     */
    private val candidateTable: FilterableTable<ApexTestCandidate> = FilterableTable(
        tableName = "apexTestTable",
        columns = listOf(
            SelectColumn(
                isSelected = ApexTestSelectionPanelCandidateSelectedClosure(this),
                onSetSelected = ApexTestSelectionPanelSetCandidateSelectedClosure(this),
                onSelectAllVisible = ApexTestSelectionPanelSelectAllVisibleClosure(this),
                headerState = ApexTestSelectionPanelHeaderStateClosure(this),
                headerTooltip = CaltanixBundle.message("apexTests.selectAllHeader"),
                selectFilterTooltip = ApexTestSelectionPanelSelectFilterTooltipClosure,
                selectable = ApexTestSelectionPanelCandidateSelectableClosure,
                key = "apexTests.select",
                filterName = "apexTestSelectFilter",
            ),
            TextColumn(
                key = "apexTests.name",
                title = CaltanixBundle.message("apexTests.column.name"),
                value = ApexTestSelectionPanelCandidateNameClosure,
                filterName = "apexTestNameFilter",
                filterEmptyText = CaltanixBundle.message("apexTests.filter.name"),
                defaultWidth = JBUI.scale(320),
                minimumWidth = JBUI.scale(140),
            ),
            EnumColumn(
                key = "apexTests.origin",
                title = CaltanixBundle.message("apexTests.column.origin"),
                value = ApexTestSelectionPanelCandidateOriginClosure,
                display = ApexTestSelectionPanelOriginLabelClosure(this),
                domain = listOf(TestOrigin.SESSION, TestOrigin.TARGET),
                default = setOf(TestOrigin.SESSION, TestOrigin.TARGET),
                itemLabels = listOf(
                    TestOrigin.SESSION to CaltanixBundle.message("apexTests.origin.session"),
                    TestOrigin.TARGET to CaltanixBundle.message("apexTests.origin.target"),
                ),
                filterName = "apexTestOriginFilter",
                defaultWidth = JBUI.scale(140),
                minimumWidth = JBUI.scale(100),
            ),
        ),
    ).apply { name = "apexTestTableContainer" }

    /**
     * Adds only rows that pass the current column filters. Names already in the set are not added
     * twice.
     */
    private val selectAllButton = JButton(CaltanixBundle.message("selection.selectAll")).apply {
        name = "apexTestSelectAllButton"
        addActionListener {
            // The table is refreshed before updateEnabledState, which reads visibleRows to decide
            // the select-all state.
            candidateTable.visibleRows()
                .forEach { candidate -> selectedTests += candidate.name }
            candidateTable.refresh()
            updateSummary()
            updateEnabledState()
        }
    }
    private val clearButton = JButton(CaltanixBundle.message("selection.clear")).apply {
        name = "apexTestClearButton"
        addActionListener {
            // Removes only rows that are visible now, so hidden selections survive. For example,
            // with {A, B} checked and a filter that shows only A, clicking leaves {B}.
            val visibleNames = candidateTable.visibleRows()
                .map(ApexTestCandidate::name)
                .toSet()
            selectedTests -= visibleNames
            candidateTable.refresh()
            updateSummary()
            updateEnabledState()
        }
    }
    /**
     * Shown by render only when the candidate list passed in is empty.
     */
    private val noCandidatesLabel = JBLabel(CaltanixBundle.message("apexTests.noCandidates")).apply {
        name = "apexTestNoResultsLabel"
        isVisible = false
    }

    private val summaryLabel = boundedWidthLabel("apexTestSummaryLabel")
    private val progressStatusLine = ProgressStatusLine("apexTestsProgressStatusLine")
    /**
     * The two closures both get the panel, and the row is redrawn on every updateEnabledState
     * call.
     */
    private val deployButtonRow = DeployButtonRow(
        "apexTest",
        ApexTestSelectionPanelNextClosure(this),
        ApexTestSelectionPanelDeployClosure(this),
    ).apply { name = "apexTestDeployButtonRow" }
    private val backButton = JButton(CaltanixBundle.message("review.back")).apply {
        name = "apexTestBackButton"
        addActionListener { onBack() }
    }
    private val cancelButton = JButton(CaltanixBundle.message("common.cancel")).apply {
        name = "apexTestCancelButton"
        addActionListener { onCancel() }
    }
    private val exportSessionButton = JButton(AllIcons.Actions.MenuSaveall).apply {
        name = "exportSessionButton"
        toolTipText = CaltanixBundle.message("session.export")
        accessibleContext.accessibleName = CaltanixBundle.message("session.export")
        // Exports currentSelection, so names that are not among the current candidates are never
        // sent.
        addActionListener { onExportSession(currentSelection()) }
    }
    /**
     * Kept as a copy made with toList, so later changes to the caller's list cannot make the next
     * render's equality check pass by accident.
     */
    private var allCandidates: List<ApexTestCandidate> = emptyList()
    /**
     * Null until the first render, and render always passes a non-null id, so the first render
     * always reinitializes the selection.
     */
    private var currentSessionId: Long? = null
    private var currentComponentCount: Int = 0
    private var currentFlsMode: FlsMode = FlsMode.NONE
    private var targetIsGit: Boolean = false
    private var bestEffortAllowed: Boolean = true
    private var selectionRequiresBestEffort: Boolean = false
    private var selectionCarriesPermissionSubjects: Boolean = true
    /**
     * True while render was given an activeOperation. It gates all interactive controls and
     * acceptProgress.
     */
    private var busy: Boolean = false
    private var scenarioDeployMode: DeployMode? = null

    /**
     * The initial updateEnabledState runs with no candidates, so table interaction starts disabled
     * and Clear stays disabled because nothing is selected.
     */
    init {
        border = JBUI.Borders.empty(8, 16, 16, 16)
        add(createHeader(), BorderLayout.NORTH)
        add(createBody(), BorderLayout.CENTER)
        candidateTable.addSelectionListener(ApexTestSelectionPanelSelectionChangedClosure(this))
        updateSummary()
        updateEnabledState()
    }

    /**
     * The label comes from a closure object, and only its component name is set here.
     */
    private fun boundedWidthLabel(labelName: String): JBLabel =
        ApexTestSelectionPanelBoundedWidthLabelClosure().apply { name = labelName }

    /**
     * Render the test-selection UI. [selectedCount] is the app-level
     * component count — shown in the summary next to the number of
     * selected tests. Not the count of currently-selected tests
     * (that lives in the table's selection set).
     */
    fun render(
        sessionId: Long,
        sourceAlias: String,
        targetAlias: String,
        target: DeployEndpoint,
        flsMode: FlsMode,
        selectedCount: Int,
        candidates: List<ApexTestCandidate>,
        activeOperation: ActiveOperation? = null,
        scenarioDeployMode: DeployMode? = null,
        targetAllowsBestEffort: Boolean = true,
        selectionRequiresBestEffort: Boolean = false,
        selectionCarriesPermissionSubjects: Boolean = true,
    ) {
        // Any non-null activeOperation counts as busy, whatever kind it is.
        busy = activeOperation != null
        contextLabel.text = CaltanixBundle.message("review.context", sourceAlias, targetAlias)
        currentComponentCount = selectedCount
        currentFlsMode = flsMode
        // Only a Git endpoint sets this flag, and it is passed to the deploy row.
        targetIsGit = target is DeployEndpoint.Git
        bestEffortAllowed = targetAllowsBestEffort
        this.selectionRequiresBestEffort = selectionRequiresBestEffort
        this.selectionCarriesPermissionSubjects = selectionCarriesPermissionSubjects
        this.scenarioDeployMode = scenarioDeployMode

        // Only re-initialize when the session changed OR the candidate
        // set changed, so the user's checkbox decisions survive
        // otherwise.
        if (currentSessionId != sessionId || allCandidates != candidates) {
            currentSessionId = sessionId
            allCandidates = candidates.toList()
            // Clearing before reseeding drops choices from the old candidate set, so only
            // candidates marked preselected start checked.
            selectedTests.clear()
            allCandidates
                .filter(ApexTestCandidate::preselected)
                .forEach { selectedTests += it.name }
            candidateTable.setRows(allCandidates)
            // Clear per-column filters from the previous render so
            // they don't hide the newly-rendered rows.
            candidateTable.resetFilters()
        } else {
            // Same candidate set: refresh the visible rows but leave
            // the user's `selectedTests` alone.
            candidateTable.refresh()
        }
        // Explicit empty-state notice when there are no candidates.
        noCandidatesLabel.isVisible = candidates.isEmpty()
        updateSummary()
        updateEnabledState()
    }

    /**
     * Stacks the description above the context label, with fixed gaps that scale with the UI.
     */
    private fun createHeader(): JPanel = JBPanel<JBPanel<*>>().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        add(JBLabel(CaltanixBundle.message("apexTests.description")))
        add(Box.createVerticalStrut(JBUI.scale(4)))
        add(contextLabel)
        add(Box.createVerticalStrut(JBUI.scale(8)))
    }

    /**
     * Places the toolbar and progress line on top, then the selection buttons, then the table with
     * the empty notice below it.
     */
    private fun createBody(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(createControlBar(), BorderLayout.NORTH)
        val innerBody = JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(6)
            add(createSelectionControls(), BorderLayout.NORTH)
            add(JBPanel<JBPanel<*>>(BorderLayout()).apply {
                isOpaque = false
                add(candidateTable, BorderLayout.CENTER)
                add(noCandidatesLabel, BorderLayout.SOUTH)
            }, BorderLayout.CENTER)
        }
        add(innerBody, BorderLayout.CENTER)
    }

    /**
     * Left-aligned row that holds Select all and Clear.
     */
    private fun createSelectionControls(): JPanel = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(6)
        add(selectAllButton)
        add(clearButton)
    }

    /**
     * The summary and action buttons share one toolbar row, and the progress status line sits
     * under it.
     */
    private fun createControlBar(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(6)
        val actionButtons = JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            add(backButton)
            add(cancelButton)
            add(exportSessionButton)
            add(deployButtonRow)
        }
        add(
            ToolbarRowPanel(summaryLabel, actionButtons).apply { name = "apexTestsToolbarRow" },
            BorderLayout.NORTH,
        )
        add(progressStatusLine, BorderLayout.SOUTH)
    }

    /**
     * Returns false and leaves the status line alone when not busy, so the caller can tell the
     * update was ignored. Revalidation follows because the status line may change size.
     */
    fun acceptProgress(update: ProgressUpdate): Boolean {
        if (!busy) return false
        progressStatusLine.accept(update)
        revalidate()
        repaint()
        return true
    }

    /**
     * Stops the status line whatever the busy flag says.
     */
    fun stopProgress() {
        progressStatusLine.stop()
        revalidate()
        repaint()
    }

    /** Pure header-checkbox state for a candidate row set. */
    internal fun headerStateFor(visible: List<ApexTestCandidate>): HeaderSelectionState = when {
        visible.isEmpty() -> HeaderSelectionState.DISABLED
        visible.count { it.name in selectedTests } == 0 -> HeaderSelectionState.UNCHECKED
        visible.count { it.name in selectedTests } == visible.size -> HeaderSelectionState.CHECKED
        else -> HeaderSelectionState.INDETERMINATE
    }

    /**
     * Returns the intersection of selectedTests with allCandidates in candidate order, as an
     * ordered set.
     */
    internal fun currentSelection(): Set<String> =
        allCandidates.filter { it.name in selectedTests }
            .map(ApexTestCandidate::name)
            .toCollection(linkedSetOf())

    internal fun updateSummary() {
        // Counts currentSelection, not selectedTests, so any name not among the candidates is not
        // counted.
        val selected = currentSelection().size
        // `currentComponentCount` is the app-level component count
        // for the current scenario, shown as context only; the
        // deployer takes `selectedTests`.
        val summary = buildString {
            append(CaltanixBundle.message("apexTests.summary", currentComponentCount, selected))
            // The scenario deploy mode is appended after a separator only when render received
            // one.
            scenarioDeployMode?.let {
                append(" · ")
                append(CaltanixBundle.message("review.scenarioDeployMode", CaltanixBundle.message(deployModeLabelKey(it))))
            }
        }
        summaryLabel.text = summary
        // The tooltip repeats the full summary text.
        summaryLabel.toolTipText = summary
    }

    /**
     * Recomputes every enabled flag from the busy state, the candidates, the visible rows and the
     * selection, so callers run it after each change.
     */
    internal fun updateEnabledState() {
        candidateTable.setInteractionEnabled(!busy && allCandidates.isNotEmpty())
        // Select all depends on visible rows, so it turns off when filters hide everything.
        selectAllButton.isEnabled = !busy && candidateTable.visibleRows().isNotEmpty()
        // Clear depends on the whole selection, not on the visible rows.
        clearButton.isEnabled = !busy && currentSelection().isNotEmpty()
        backButton.isEnabled = !busy
        exportSessionButton.isEnabled = !busy
        // The first argument is true when the FLS mode does not transfer FLS or when the selection
        // carries no permission subjects.
        deployButtonRow.render(
            !currentFlsMode.transfersFls || !selectionCarriesPermissionSubjects,
            targetIsGit = targetIsGit,
            bestEffortAllowed = bestEffortAllowed,
            recordsRequireBestEffort = selectionRequiresBestEffort,
        )
        // Applied after render so that a busy state disables the deploy buttons whatever render
        // just set.
        deployButtonRow.setButtonsEnabled(!busy)
    }

    /**
     * Any origin other than SESSION gets the target label.
     */
    internal fun originLabel(origin: TestOrigin): String = CaltanixBundle.message(
        if (origin == TestOrigin.SESSION) "apexTests.origin.session" else "apexTests.origin.target",
    )
}
