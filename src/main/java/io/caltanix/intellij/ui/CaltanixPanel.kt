package io.caltanix.intellij.ui

import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.highlighter.XmlFileType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.client.SessionExportRequest
import io.caltanix.intellij.client.WorkflowClient
import io.caltanix.intellij.settings.DeploySettingsSnapshot
import io.caltanix.intellij.settings.LayoutMode
import io.caltanix.intellij.settings.CaltanixConfigurable
import io.caltanix.intellij.settings.CaltanixSettings
import io.caltanix.intellij.ui.components.EndpointSideControl
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.ComponentSourceResult
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.EndpointSide
import io.caltanix.intellij.ui.model.FlsContainerChoice
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.MetadataDeployScope
import io.caltanix.intellij.ui.model.OrgPreparation
import io.caltanix.intellij.ui.model.OrgPreparationSide
import io.caltanix.intellij.ui.model.ProgressUpdate
import io.caltanix.intellij.ui.model.WorkflowState
import io.caltanix.intellij.ui.panels.ApexTestSelectionPanel
import io.caltanix.intellij.ui.panels.DifferencesPanel
import io.caltanix.intellij.ui.panels.FlsContainerSelectionPanel
import io.caltanix.intellij.ui.panels.OrgObjectSelectionPanel
import io.caltanix.intellij.ui.panels.ResultsPanel
import io.caltanix.intellij.ui.panels.TargetHealthPanel
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.datatransfer.StringSelection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingUtilities
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.contents.DiffContent
import com.intellij.openapi.fileTypes.FileType
import io.caltanix.intellij.ui.model.ChangeKind
import io.caltanix.intellij.ui.model.FieldDifference

/**
 * The root tool window panel. It renders only from the [WorkflowState] delivered by
 * [controller] and reports every user interaction back through it.
 */
class CaltanixPanel(
    private val project: Project,
    private val controller: WorkflowClient,
    private val orgPreparationPresenter: OrgPreparationPresenter = IdeOrgPreparationPresenter,
    clipboardSink: ClipboardSink = IdeClipboardSink,
    /** Live provider for the "Show detailed progress" setting. */
    private val showProgressDetails: () -> Boolean = CaltanixPanelShowProgressDetailsClosure,
    /** Live provider for the persisted deploy settings. */
    private val deploySettings: () -> DeploySettingsSnapshot = CaltanixPanelDeploySettingsClosure,
    /** Live provider for the table layout the selection screen sends with a compare. */
    private val layoutMode: () -> LayoutMode = CaltanixPanelLayoutModeClosure,
    private val allowBestEffortOnProduction: () -> Boolean = CaltanixPanelAllowBestEffortOnProductionClosure,
    private val retryUnexpectedErrorsAlone: () -> Boolean = CaltanixPanelRetryUnexpectedErrorsAloneClosure,
    /** Whether a source component body may be edited in the diff viewer. */
    private val allowSourceEditing: () -> Boolean = CaltanixPanelAllowSourceEditingClosure,
    /** Millisecond clock driving the progress-hold window. */
    private val nowMillis: () -> Long = CaltanixPanelNowMillisClosure,
    /** Factory for the diff body editor's debounce timer. */
    private val editPauseTimers: EditPauseTimerFactory = SwingEditPauseTimerFactory,
    /** Presents a built diff request. */
    private val diffPresenter: (Project, SimpleDiffRequest) -> Unit = CaltanixPanelDiffPresenterClosure,
    /** Chooses where a session file is written; null means cancelled. */
    private val sessionExportTarget: () -> VirtualFileWrapper? = CaltanixPanelSessionExportTargetClosure(project),
    /** Chooses the session file to import; null means cancelled. */
    private val sessionImportSource: () -> VirtualFile? = CaltanixPanelSessionImportSourceClosure(project),
    /** Asks whether a git repository should be initialised at the given path. */
    private val confirmInitRepo: (String) -> Boolean = CaltanixPanelConfirmInitRepoClosure,
    /** Debounce for the Selection screen's Repository path field (milliseconds). */
    private val repoPathDebounceMs: Int = EndpointSideControl.DEFAULT_DEBOUNCE_MS,
) : JBPanel<CaltanixPanel>(), AutoCloseable {
    private val cardLayout = CardLayout()
    private val cards = JBPanel<JBPanel<*>>(cardLayout)
    private val selectionPanel: OrgObjectSelectionPanel
    private val differencesPanel: DifferencesPanel
    private val flsContainerSelectionPanel: FlsContainerSelectionPanel
    private val targetHealthPanel: TargetHealthPanel
    private val apexTestSelectionPanel: ApexTestSelectionPanel
    private val resultsPanel: ResultsPanel
    private val errorPanel: ErrorPanel
    /** The active screen's title, shown in the single header row. */
    private val screenTitleLabel: JBLabel
    // Atomic because acceptState and acceptProgress read it on whatever thread the controller
    // calls from.
    private val closed = AtomicBoolean(false)
    private val listenerSubscription: AutoCloseable
    private val progressSubscription: AutoCloseable

    /** The card currently shown; progress routes to it. */
    private var activeCard = SELECTION_CARD

    /**
     * The newest progress update that arrived while no card could show it. It is replayed
     * when the next workflow state renders, provided no more than
     * [PROGRESS_HOLD_WINDOW_MILLIS] have passed.
     */
    private var pendingProgress: ProgressUpdate? = null
    // 0 whenever nothing is held.
    private var pendingProgressAtMillis: Long = 0

    /** Editable body diffs currently open; detached when closed or when the panel closes. */
    private val openDiffs = ArrayList<OpenDiffRegistration>()

    /** The last org preparation payload already handled. */
    private var lastShownPreparation: OrgPreparation? = null

    /**
     * Set when the user asked for an org preparation inspection or apply, and cleared once
     * its answer is shown, so a re-rendered payload does not prompt again.
     */
    private var awaitingOrgPreparationResponse = false

    // Each card name must appear both in cards.add and in showCard, which throws on any other
    // name.
    private companion object {
        const val SELECTION_CARD = "selection"
        const val DIFFERENCES_CARD = "differences"
        const val SELECTING_FLS_CONTAINERS_CARD = "selectingFlsContainers"
        const val TARGET_HEALTH_CARD = "targetHealth"
        const val SELECTING_TESTS_CARD = "selectingTests"
        const val RESULTS_CARD = "results"
        const val ERROR_CARD = "error"

        /** Key state of an object missing from an org. */
        const val KEY_STATE_OBJECT_ABSENT = "objectAbsent"

        /** Preparation row outcome strings. */
        const val OUTCOME_SUCCEEDED = "succeeded"
        const val OUTCOME_SKIPPED = "skipped"
        const val OUTCOME_FAILED = "failed"

        /** How long a held progress update may wait out a state transition and still be shown. */
        private const val PROGRESS_HOLD_WINDOW_MILLIS = 2_000L

        /**
         * Quiet time in milliseconds after the last document change before a body edit is sent.
         */
        private const val EDIT_PAUSE_MILLIS = 1_500
    }

    init {
        selectionPanel = OrgObjectSelectionPanel(
            CaltanixPanelSelectionRefreshClosure(controller),
            { endpoint -> controller.selectEndpoint(EndpointSide.SOURCE, endpoint) },
            { endpoint -> controller.selectEndpoint(EndpointSide.TARGET, endpoint) },
            { alias ->
                controller.inspectGitRepo(alias)
            },
            { alias ->
                controller.initGitRepo(alias)
            },
            { side, request ->
                controller.createOrgAlias(side, request.alias, request.instanceUrl)
            },
            {
                // Set before the call, so a state rendered during or right after the inspection
                // sees the request as pending.
                awaitingOrgPreparationResponse = true
                controller.inspectOrgPreparation()
            },
            CaltanixPanelSelectionMetadataTypeSelectedClosure(controller),
            { selection ->
                controller.compare(
                    selection,
                    layoutMode(),
                    allowBestEffortOnProduction(),
                    retryUnexpectedErrorsAlone(),
                )
            },
            CaltanixPanelSelectionExportSessionClosure(this),
            CaltanixPanelSelectionImportSessionClosure(this),
            CaltanixPanelSelectionClearManifestClosure(this),
            CaltanixPanelSelectionCancelClosure(controller),
            confirmInitRepo = confirmInitRepo,
            debounceMs = repoPathDebounceMs,
        )
        differencesPanel = DifferencesPanel(
            CaltanixPanelDifferencesNextClosure(this),
            CaltanixPanelDifferencesBackClosure(controller),
            CaltanixPanelDifferencesCancelClosure(controller),
            CaltanixPanelDifferencesShowDiffClosure(this),
            CaltanixPanelDifferencesExportSessionClosure(this),
            CaltanixPanelDifferencesRevertEditClosure(this),
            deploySettings,
            CaltanixPanelDifferencesApplyScenarioFlsModeClosure(this),
        )
        flsContainerSelectionPanel = FlsContainerSelectionPanel(
            CaltanixPanelFlsContainerSelectionDeployClosure(this),
            CaltanixPanelFlsContainerSelectionBackClosure(controller),
            CaltanixPanelFlsContainerSelectionCancelClosure(controller),
            CaltanixPanelFlsContainerSelectionExportSessionClosure(this),
        )
        targetHealthPanel = TargetHealthPanel(
            { findings -> controller.confirmTargetHealth("fix", findings) },
            { controller.confirmTargetHealth("deploy") },
            { controller.confirmTargetHealth("deploy") },
            { controller.confirmTargetHealth("recheck") },
            CaltanixPanelTargetHealthCancelClosure(controller),
            CaltanixPanelTargetHealthCancelOperationClosure(controller),
        )
        apexTestSelectionPanel = ApexTestSelectionPanel(
            CaltanixPanelApexTestSelectionDeployClosure(this),
            CaltanixPanelApexTestSelectionBackClosure(controller),
            CaltanixPanelApexTestSelectionCancelClosure(controller),
            CaltanixPanelApexTestSelectionExportSessionClosure(this),
        )
        resultsPanel = ResultsPanel(
            clipboardSink,
            CaltanixPanelResultsNewComparisonClosure(controller),
            CaltanixPanelResultsQuickDeployClosure(controller),
            CaltanixPanelResultsExportSessionClosure(this),
        )
        errorPanel = ErrorPanel(CaltanixPanelErrorPanelClosure(controller))
        screenTitleLabel = JBLabel().apply {
            name = "screenTitleLabel"
            font = JBFont.h2()
        }
        layout = BorderLayout()
        name = "caltanixPanel"
        cards.add(selectionPanel, SELECTION_CARD)
        cards.add(differencesPanel, DIFFERENCES_CARD)
        cards.add(flsContainerSelectionPanel, SELECTING_FLS_CONTAINERS_CARD)
        cards.add(targetHealthPanel, TARGET_HEALTH_CARD)
        cards.add(apexTestSelectionPanel, SELECTING_TESTS_CARD)
        cards.add(resultsPanel, RESULTS_CARD)
        cards.add(errorPanel, ERROR_CARD)
        add(createHeaderRow(), BorderLayout.NORTH)
        add(cards, BorderLayout.CENTER)
        // Subscribing before rendering controller.state leaves no gap between reading the state
        // and listening. A change in that window is at worst rendered twice.
        listenerSubscription = controller.addStateListener(CaltanixPanelStateListenerClosure(this))
        progressSubscription = controller.addProgressListener(CaltanixPanelProgressListenerClosure(this))
        // Renders the current state once, so the panel is not blank until the first change.
        acceptState(controller.state)
    }

    /** Unsubscribes from the controller and detaches every open diff, exactly once. */
    override fun close() {
        // compareAndSet lets only the first close run, even when called from two threads.
        if (closed.compareAndSet(false, true)) {
            listenerSubscription.close()
            progressSubscription.close()
            stopProgressLines()
            // Iterates over a copy because unregisterOpenDiff removes from openDiffs.
            for (registration in openDiffs.toList()) {
                unregisterOpenDiff(registration)
            }
        }
    }

    /**
     * Registers an open diff so its edits are tracked. Returns null when the panel is closed,
     * the diff is not editable, or the request carries no document to track.
     */
    private fun registerOpenDiff(
        sessionId: Long,
        key: ComponentKey,
        request: SimpleDiffRequest,
        editable: Boolean,
    ): OpenDiffRegistration? {
        if (closed.get()) return null
        if (!editable) return null
        // The first content is the left (source) side. An empty side is not a DocumentContent and
        // gives null.
        val document = (request.getContents().firstOrNull() as? DocumentContent)?.document ?: return null
        val registration = OpenDiffRegistration(sessionId, key, document)
        registration.attach()
        openDiffs.add(registration)
        return registration
    }

    internal fun unregisterOpenDiff(registration: OpenDiffRegistration) {
        // remove returns false for a registration that is already gone, so detach runs at most
        // once, whether the diff window or the panel closes first.
        if (!openDiffs.remove(registration)) return
        registration.detach()
    }

    /** Delivers any still-debouncing body edit of every open diff right away. */
    private fun flushOpenDiffEdits() {
        for (registration in openDiffs.toList()) {
            // The timer is stopped first so it cannot fire a second delivery of the same text
            // after this flush.
            registration.stopPauseTimer()
            registration.deliverEdit()
        }
    }

    /** Runs [action] on the EDT: inline when already there, queued otherwise. */
    private fun onEdt(action: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) {
            action()
        } else {
            // invokeLater with project.disposed drops the action once the project is disposed.
            ApplicationManager.getApplication().invokeLater(action, project.disposed)
        }
    }

    /** Stops each screen's local in-flight progress line. */
    private fun stopProgressLines() {
        selectionPanel.stopProgress()
        differencesPanel.stopProgress()
        apexTestSelectionPanel.stopProgress()
    }

    /** Accepts a progress update from the controller and handles it on the EDT. */
    internal fun acceptProgress(update: ProgressUpdate) {
        // closed is checked here and again in renderProgress, because a queued render can run
        // after close.
        if (closed.get() || project.isDisposed) {
            return
        }
        // The detail setting is read when the update arrives, on the caller's thread. Turning it
        // off also discards any held update and stops running progress lines.
        val render: () -> Unit = if (showProgressDetails()) {
            { renderProgress(update) }
        } else {
            // With details turned off, a held update is discarded as well.
            {
                pendingProgress = null
                pendingProgressAtMillis = 0
                stopProgressLines()
            }
        }
        if (SwingUtilities.isEventDispatchThread()) {
            render()
        } else {
            ApplicationManager.getApplication().invokeLater(render, project.disposed)
        }
    }

    private fun renderProgress(update: ProgressUpdate) {
        if (closed.get() || project.isDisposed) {
            return
        }
        // Only the selection, tests and differences cards show progress; every other card returns
        // false.
        if (!deliverProgress(update)) {
            // No card can show it right now: hold it for the next state render.
            pendingProgress = update
            // Only the newest unshown update is kept; an older one is overwritten.
            pendingProgressAtMillis = nowMillis()
        }
    }

    /** Routes an update to the shown card; returns false when the card shows no progress. */
    private fun deliverProgress(update: ProgressUpdate): Boolean = when (activeCard) {
        SELECTION_CARD -> selectionPanel.acceptProgress(update)
        SELECTING_TESTS_CARD -> apexTestSelectionPanel.acceptProgress(update)
        DIFFERENCES_CARD -> differencesPanel.acceptProgress(update)
        else -> false
    }

    private fun showCard(card: String) {
        // activeCard is set before the card is shown, so the replay at the end of render routes to
        // the new card.
        activeCard = card
        // The single header row carries the active screen's name.
        val title = when (card) {
            SELECTION_CARD -> CaltanixBundle.message("selection.title")
            DIFFERENCES_CARD -> CaltanixBundle.message("review.title")
            SELECTING_FLS_CONTAINERS_CARD -> CaltanixBundle.message("flsContainers.title")
            TARGET_HEALTH_CARD -> CaltanixBundle.message("targetHealth.title")
            SELECTING_TESTS_CARD -> CaltanixBundle.message("apexTests.title")
            RESULTS_CARD -> CaltanixBundle.message("results.title")
            ERROR_CARD -> CaltanixBundle.message("error.title")
            else -> error("Unknown card: $card")
        }
        screenTitleLabel.text = title
        cardLayout.show(cards, card)
    }

    // Accepts a state from any thread and renders it on the EDT; ignored after close.
    internal fun acceptState(state: WorkflowState) {
        if (closed.get()) {
            return
        }
        if (SwingUtilities.isEventDispatchThread()) {
            render(state)
        } else {
            ApplicationManager.getApplication().invokeLater({ render(state) }, project.disposed)
        }
    }

    private fun render(state: WorkflowState) {
        if (closed.get() || project.isDisposed) {
            return
        }
        // Progress lines are stopped on every render, so a line from the previous screen never
        // keeps running on the new one.
        stopProgressLines()
        // States outside the review and deploy flow drop the differences panel's session.
        if (state !is WorkflowState.Reviewing && state !is WorkflowState.Deploying &&
            state !is WorkflowState.SelectingFlsContainers &&
            state !is WorkflowState.SelectingTests &&
            state !is WorkflowState.TargetHealth
        ) {
            // QuickDeploying is not in this list, so its differences-card render starts from a
            // cleared session.
            differencesPanel.clearSession()
        }
        when (state) {
            WorkflowState.LoadingOrgs -> {
                selectionPanel.render(
                    emptyList(),
                    null,
                    null,
                    emptyList(),
                    emptySet(),
                    null,
                    true,
                    CaltanixBundle.message("selection.loadingOrgs"),
                )
                showCard(SELECTION_CARD)
            }
            is WorkflowState.Selecting -> {
                selectionPanel.render(
                    state.orgs,
                    state.source,
                    state.target,
                    state.components,
                    state.currentSelection,
                    state.errorMessage,
                    state.activeOperation != null,
                    // A loaded source with no components reads as "no objects".
                    if (state.source != null && state.components.isEmpty()) {
                        CaltanixBundle.message("selection.noObjects")
                    } else {
                        null
                    },
                    metadataTypes = state.metadataTypes,
                    metadataCategories = state.metadataCategories,
                    currentType = state.currentType,
                    manifest = state.manifest,
                    importSummary = state.importSummary,
                    externalKeys = state.externalKeys,
                    externalKeysCarried = true,
                )
                showOrgPreparation(state.orgPreparation, state.activeOperation != null)
                showCard(SELECTION_CARD)
            }
            is WorkflowState.LoadingComponents -> {
                selectionPanel.render(
                    state.orgs,
                    state.source,
                    state.target,
                    emptyList(),
                    emptySet(),
                    null,
                    true,
                    CaltanixBundle.message("selection.loadingObjects", state.source.label),
                )
                showCard(SELECTION_CARD)
            }
            is WorkflowState.Comparing -> {
                selectionPanel.render(
                    emptyList(),
                    state.source,
                    state.target,
                    emptyList(),
                    emptySet(),
                    null,
                    true,
                    CaltanixBundle.message("selection.comparing", state.source.label, state.target.label),
                )
                showCard(SELECTION_CARD)
            }
            is WorkflowState.ReturningToSelection -> {
                // Keeps the previous catalogue and selection visible, locked, while reloading.
                selectionPanel.render(
                    state.orgs,
                    state.source,
                    state.target,
                    state.components,
                    state.currentSelection,
                    null,
                    true,
                    CaltanixBundle.message("selection.returning"),
                    true,
                    metadataTypes = state.metadataTypes,
                    metadataCategories = state.metadataCategories,
                    currentType = state.currentType,
                    manifest = state.manifest,
                )
                showCard(SELECTION_CARD)
            }
            is WorkflowState.Reviewing -> {
                differencesPanel.renderReview(
                    state.sessionId,
                    state.sourceAlias,
                    state.targetAlias,
                    state.target,
                    state.differences,
                    state.errorMessage,
                    state.dependencyWarnings,
                    state.activeOperation,
                    state.scenarioPreselection,
                    state.targetAllowsBestEffort,
                    state.selectionRequiresBestEffort,
                )
                showCard(DIFFERENCES_CARD)
            }
            is WorkflowState.Deploying -> {
                differencesPanel.renderDeploying(state.sessionId, state.sourceAlias, state.targetAlias, state.selected, state.flsMode)
                showCard(DIFFERENCES_CARD)
            }
            is WorkflowState.QuickDeploying -> {
                differencesPanel.renderQuickDeploying(state.targetAlias)
                showCard(DIFFERENCES_CARD)
            }
            is WorkflowState.SelectingFlsContainers -> {
                flsContainerSelectionPanel.render(
                    state.sessionId,
                    state.sourceAlias,
                    state.targetAlias,
                    state.target,
                    state.selected,
                    state.flsMode,
                    state.containers,
                    state.scenarioUnmatchedContainers,
                    state.scenarioDeployMode,
                    state.targetAllowsBestEffort,
                    state.selectionRequiresBestEffort,
                )
                showCard(SELECTING_FLS_CONTAINERS_CARD)
            }
            is WorkflowState.SelectingTests -> {
                apexTestSelectionPanel.render(
                    state.sessionId,
                    state.sourceAlias,
                    state.targetAlias,
                    state.target,
                    state.flsMode,
                    state.selectedCount,
                    state.candidates,
                    state.activeOperation,
                    state.scenarioDeployMode,
                    state.targetAllowsBestEffort,
                    state.selectionRequiresBestEffort,
                    state.selectionCarriesPermissionSubjects,
                )
                showCard(SELECTING_TESTS_CARD)
            }
            is WorkflowState.TargetHealth -> {
                targetHealthPanel.render(state)
                showCard(TARGET_HEALTH_CARD)
            }
            is WorkflowState.Results -> {
                resultsPanel.render(state.summary)
                showCard(RESULTS_CARD)
            }
            is WorkflowState.Error -> {
                errorPanel.render(state.message, state.details)
                showCard(ERROR_CARD)
            }
        }

        // Replay a held progress update into the card just rendered, but only while it is
        // fresh and the detailed-progress setting is still on.
        val held = pendingProgress
        // When nothing is held, pendingProgressAtMillis is 0 and this age is huge, but held is
        // null then, so nothing replays. Example with an update held at 10_000: a render at 11_500
        // gives age 1_500 and replays it, while a render at 12_500 gives 2_500 and drops it.
        val heldAge = nowMillis() - pendingProgressAtMillis
        // Cleared before delivering, so a held update is replayed at most once.
        pendingProgress = null
        pendingProgressAtMillis = 0
        if (held != null && heldAge <= PROGRESS_HOLD_WINDOW_MILLIS && showProgressDetails()) {
            // The result is ignored: if the new card cannot show the update either, it is dropped
            // rather than held again.
            deliverProgress(held)
        }

        revalidate()
        repaint()
    }

    /**
     * The single header row: the active screen's title on the left, the support and
     * settings buttons on the right.
     */
    private fun createHeaderRow(): JPanel = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.empty(8, 16, 0, 8)
        add(screenTitleLabel, BorderLayout.CENTER)
        add(
            JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                isOpaque = false
                val support = JButton(AllIcons.Actions.Help).apply {
                    name = "supportButton"
                    toolTipText = CaltanixBundle.message("support.open")
                    accessibleContext.accessibleName = CaltanixBundle.message("support.open")
                    addActionListener {
                        BrowserUtil.browse("https://support.example/")
                    }
                }
                add(support)
                val settings = JButton(AllIcons.General.Settings).apply {
                    name = "settingsButton"
                    toolTipText = CaltanixBundle.message("settings.open")
                    accessibleContext.accessibleName = CaltanixBundle.message("settings.open")
                    addActionListener { openSettings() }
                }
                add(settings)
            },
            BorderLayout.EAST,
        )
    }

    /** Opens the settings page, then applies whatever was changed. */
    private fun openSettings() {
        // The settings dialog is modal, so this returns once it closes. Screens are refreshed
        // whether or not anything was applied.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, CaltanixConfigurable::class.java)
        refreshDeploySettings()
    }

    /** Applies edited deploy settings to the rendered screens. */
    fun refreshDeploySettings() {
        differencesPanel.refreshDeploySettings()
        selectionPanel.refreshEnabledCategories()
    }

    /** Starts deployment from the current review selection. */
    internal fun startDeployment(
        selected: Set<ComponentKey>,
        deployMode: DeployMode?,
    ) {
        // Outside the review screen nothing is flushed or deployed.
        val reviewing = controller.state as? WorkflowState.Reviewing ?: return
        // A still-debouncing body edit must ship with this deploy.
        flushOpenDiffEdits()
        // Read live from settings at click time, so an FLS mode a scenario has just stored is
        // honoured.
        val flsMode = deploySettings().flsMode
        // A null mode from the review screen means all-or-nothing.
        val chosenMode = deployMode ?: DeployMode.ALL_OR_NOTHING
        val selectedRows = deployableSelectedRows(reviewing.differences, selected, flsMode)
        // LinkedHashSet keeps the review's row order and drops duplicate keys.
        val actionable = selectedRows.mapTo(LinkedHashSet<ComponentKey>()) { it.key }
        controller.deploy(actionable, flsMode, chosenMode)
    }

    /**
     * Asks where to write the session file and hands the path to the controller.
     * Cancelling does nothing; a failure is shown in an error dialog.
     */
    private fun exportSession(live: SessionExportRequest) {
        val file = sessionExportTarget() ?: return
        // The controller always receives an absolute path.
        val path = file.file.absolutePath
        // whenComplete may run on any thread, so the error dialog is queued to the EDT. Success
        // shows nothing.
        controller.exportSession(path, live).whenComplete { _, failure ->
            if (failure != null) {
                val message = (failure.cause ?: failure).message.orEmpty()
                ApplicationManager.getApplication().invokeLater(
                    {
                        Messages.showErrorDialog(
                            project,
                            message,
                            CaltanixBundle.message("session.export.failedTitle"),
                        )
                    },
                    project.disposed,
                )
            }
        }
    }

    internal fun exportSessionFromSelection(currentSelection: Set<String>) =
        exportSession(SessionExportRequest(currentSelection))

    internal fun exportSessionFromReview(selected: Set<ComponentKey>) =
        exportSession(SessionExportRequest(selected = selected, flsMode = deploySettings().flsMode))

    internal fun exportSessionFromTests(tests: Set<String>) =
        exportSession(SessionExportRequest(tests = tests.toList()))

    internal fun exportSessionFromContainers(containers: Set<FlsContainerChoice>) =
        exportSession(SessionExportRequest(containers = containers))

    internal fun exportSessionFromResults() = exportSession(SessionExportRequest())

    /** Asks the controller to clear the manifest; a failure is shown in an error dialog. */
    internal fun clearManifest() {
        controller.clearManifest().whenComplete { _, failure ->
            if (failure != null) {
                val message = (failure.cause ?: failure).message.orEmpty()
                ApplicationManager.getApplication().invokeLater(
                    {
                        Messages.showErrorDialog(
                            project,
                            message,
                            CaltanixBundle.message("selection.clearAll.failedTitle"),
                        )
                    },
                    project.disposed,
                )
            }
        }
    }

    /** Asks for a session file and hands its path to the controller. Cancelling does nothing. */
    internal fun importSession() {
        val file = sessionImportSource() ?: return
        controller.importSession(file.path)
    }

    /**
     * Shows the org preparation report or confirmation, at most once per payload and only
     * while the user's request is awaiting its answer. Nothing is shown while busy.
     */
    private fun showOrgPreparation(preparation: OrgPreparation?, busy: Boolean) {
        if (preparation == null) {
            lastShownPreparation = null
            return
        }
        // Returning before recording the payload means it is shown once the operation finishes and
        // a later render arrives with busy false.
        if (busy) return
        // This is an identity check, not an equality check. The same payload object re-delivered
        // with every state render is handled once, while a new object equal to the last one still
        // counts as new.
        if (preparation === lastShownPreparation) return
        // The payload is recorded even when the user did not ask for it, so a payload that arrived
        // unrequested never prompts later.
        lastShownPreparation = preparation
        if (!awaitingOrgPreparationResponse) return
        awaitingOrgPreparationResponse = false
        val body = renderPreparation(preparation)
        val title = CaltanixBundle.message("preparation.report.title")
        if (!preparation.applied && preparation.hasWork) {
            if (orgPreparationPresenter.confirmPreparation(
                    project,
                    CaltanixBundle.message("preparation.confirm.title"),
                    body,
                )
            ) {
                // Set again before applying, so the applied result, which arrives as a new
                // payload, is reported.
                awaitingOrgPreparationResponse = true
                controller.applyOrgPreparation()
            }
        } else {
            orgPreparationPresenter.showReport(project, title, body)
        }
    }

    /** The org preparation report text: heading, summary and one row per relevant object. */
    private fun renderPreparation(prep: OrgPreparation): String {
        val head = when {
            prep.applied -> CaltanixBundle.message("preparation.report.applied", prep.sourceAlias, prep.targetAlias)
            !prep.hasWork -> CaltanixBundle.message("preparation.report.noWork", prep.sourceAlias, prep.targetAlias)
            else -> CaltanixBundle.message("preparation.confirm.body", prep.sourceAlias, prep.targetAlias)
        }
        // An object absent from both orgs is left out of the report.
        val keyed = prep.objects.filterNot {
            // An object absent from only one org is still listed.
            it.source.keyState == KEY_STATE_OBJECT_ABSENT && it.target.keyState == KEY_STATE_OBJECT_ABSENT
        }
        val rows = keyed.joinToString("\n") { row ->
            CaltanixBundle.message(
                "preparation.report.row",
                row.displayName,
                preparationSideText(row.source, prep.sourceAlias),
                preparationSideText(row.target, prep.targetAlias),
            )
        }
        // Blank parts are dropped, so an empty summary or an empty row list leaves no empty
        // paragraph between the rest.
        return listOf(head, prep.summary, rows)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
    }

    /** One org side's report cell: key state, records awaiting a key, and the apply outcome. */
    private fun preparationSideText(side: OrgPreparationSide, alias: String): String {
        // Each optional part carries its own leading space, so the cell reads "alias label"
        // followed by awaiting-key and outcome only when present.
        val awaiting = side.recordsAwaitingKey?.let { " " + CaltanixBundle.message("preparation.report.awaitingKey", it) }.orEmpty()
        // An outcome outside the three known strings is shown with its raw value.
        val outcome = when (side.outcome) {
            null -> ""
            OUTCOME_FAILED -> " " + (
                side.message?.let { CaltanixBundle.message("preparation.outcome.failedWithMessage", it) }
                    ?: CaltanixBundle.message("preparation.outcome.failed")
                )
            OUTCOME_SUCCEEDED -> " " + (
                side.recordsKeyed?.let { CaltanixBundle.message("preparation.outcome.succeededWithCount", it) }
                    ?: CaltanixBundle.message("preparation.outcome.succeeded")
                )
            OUTCOME_SKIPPED -> " " + (
                side.message?.let { CaltanixBundle.message("preparation.outcome.skippedWithMessage", it) }
                    ?: CaltanixBundle.message("preparation.outcome.skipped")
                )
            else -> " " + (
                side.message?.let { CaltanixBundle.message("preparation.outcome.unknownWithMessage", side.outcome, it) }
                    ?: CaltanixBundle.message("preparation.outcome.unknown", side.outcome)
                )
        }
        return alias + " " + side.keyStateLabel + awaiting + outcome
    }

    /** Stores the FLS mode a scenario chose in the settings and refreshes the screens. */
    internal fun applyScenarioFlsMode(mode: FlsMode) {
        // Stored by enum name, the form the settings field holds.
        CaltanixSettings.getInstance().flsMode = mode.name
        refreshDeploySettings()
    }

    /** Confirms the chosen FLS containers; ignored unless the workflow is selecting them. */
    internal fun confirmFlsContainers(
        containers: Set<FlsContainerChoice>,
        deployMode: DeployMode,
    ) {
        // The state is only checked here, not used.
        controller.state as? WorkflowState.SelectingFlsContainers ?: return
        controller.confirmFlsContainers(containers, deployMode)
    }

    /** Confirms the chosen Apex tests; ignored unless the workflow is selecting tests. */
    internal fun confirmTests(
        tests: Set<String>,
        deployMode: DeployMode?,
    ) {
        // The session id comes from the current state, not from the screen.
        val testsState = controller.state as? WorkflowState.SelectingTests ?: return
        controller.confirmTests(testsState.sessionId, tests, deployMode)
    }

    /**
     * Asks the backend for both sides of one component and, once delivered, opens its diff
     * windows on the EDT. A failed retrieval opens nothing.
     */
    internal fun showDiff(sessionId: Long, key: ComponentKey) {
        val currentState = controller.state as? WorkflowState.Reviewing
        val currentDifference = currentState
            ?.takeIf { it.sessionId == sessionId }
            ?.differences
            ?.firstOrNull { it.key == key }
        // Permission-only rows have no source to show.
        if (currentDifference?.metadataDeploy == MetadataDeployScope.PERMISSIONS_ONLY) return
        // These values are taken from the state at request time. When the workflow has left this
        // session, the row is null: the count is 0, bodyChanged is false and the diff is not
        // editable, so only a read-only body diff opens.
        val attributeDifferenceCount = currentDifference?.differences?.size ?: 0
        val bodyChanged = currentDifference?.bodyChanged ?: false
        val editable = isSourceEditable(currentDifference?.editable ?: false, allowSourceEditing())
        // whenComplete may run on any thread, so the diff is built on the EDT and skipped once the
        // project is disposed. A failure or a null result opens nothing.
        controller.componentSource(sessionId, key).whenComplete { result, failure ->
            if (failure == null && result != null) {
                ApplicationManager.getApplication().invokeLater(
                    { presentDiff(sessionId, key, result, editable, attributeDifferenceCount, bodyChanged) },
                    project.disposed,
                )
            }
        }
    }

    /**
     * Builds and presents one component's diffs: the attribute (sidecar) diff and/or the
     * body diff, as planned from the retrieved texts. The body diff is tracked for edits
     * when it is editable.
     */
    private fun presentDiff(
        sessionId: Long,
        key: ComponentKey,
        result: ComponentSourceResult,
        editable: Boolean,
        attributeDifferenceCount: Int,
        bodyChanged: Boolean,
    ) {
        val plan = planDiffWindows(result.sourceMetadataText, result.targetMetadataText, attributeDifferenceCount, bodyChanged)
        if (plan.sidecar) {
            // A failing attribute diff must not prevent the body diff.
            try {
                diffPresenter(project, buildSidecarDiffRequest(project, key.metadataType, key.name, result))
            } catch (cancelled: ProcessCanceledException) {
                // The IntelliJ platform requires ProcessCanceledException to propagate; only other
                // failures are swallowed.
                throw cancelled
            } catch (e: Throwable) {
            }
        }
        if (!plan.body) return

        // Apex class and trigger bodies show as plain text; every other type shows as XML.
        val fileType = if (key.metadataType in PLAIN_TEXT_BODY_TYPES) {
            PlainTextFileType.INSTANCE
        } else {
            XmlFileType.INSTANCE
        }
        val title = CaltanixBundle.message("review.diff.title", key.metadataType, key.name)
        // The closed and edited callbacks are built before the registration exists, so they read
        // it through this reference. It stays null when the diff is not editable or the panel is
        // closed.
        val registration = AtomicReference<OpenDiffRegistration?>()
        val request = buildEditableDiffRequest(
            project,
            title,
            result,
            editable,
            fileType,
            CaltanixPanelDiffClosedClosure(registration, this),
            CaltanixPanelDiffEditedClosure(registration, this, sessionId, key),
        )
        // Registered before presenting, so the baseline is captured from the untouched document
        // and no early edit is missed.
        registration.set(registerOpenDiff(sessionId, key, request, editable))
        diffPresenter(project, request)
    }

    /**
     * Restores one component's open diffs to their retrieved baseline and clears the body
     * edit recorded in the backend. The documents reset only once the clear was accepted.
     */
    internal fun revertEdit(sessionId: Long, key: ComponentKey) {
        // Timers stop before the clear is sent, so a pending debounced body cannot reach the
        // backend after the null and re-record the edit.
        openDiffs
            .filter { it.sessionId == sessionId && it.key == key }
            .forEach { it.stopPauseTimer() }
        // A null body clears the recorded edit. Documents reset only in the acceptance callback,
        // so a rejected clear leaves the user's text in place.
        sendComponentBody(sessionId, key, null) {
            openDiffs
                .filter { it.sessionId == sessionId && it.key == key }
                .forEach { it.resetToBaseline() }
        }
    }

    /**
     * Sends one component's edited body (null = unedited) to the backend for the reviewed
     * session. Returns false when the panel is closed or the workflow is not reviewing that
     * session. [onAccepted] runs on the EDT once the backend accepted the body; a rejection
     * is shown as an action error.
     */
    internal fun sendComponentBody(
        sessionId: Long,
        key: ComponentKey,
        body: String?,
        onAccepted: () -> Unit = CaltanixPanelSendComponentBodyClosure,
    ): Boolean {
        if (closed.get()) return false
        // Bodies are only sent while the workflow is reviewing the same session, so a diff window
        // left open from an earlier session sends nothing.
        val reviewing = controller.state as? WorkflowState.Reviewing ?: return false
        if (reviewing.sessionId != sessionId) return false
        val acceptance = controller.setComponentBody(sessionId, key, body)
        acceptance.whenComplete { _, failure ->
            if (failure == null) {
                onEdt(onAccepted)
            } else {
                // cause ?: failure unwraps a wrapping exception such as CompletionException to
                // reach the real error. A null or blank message falls back to the generic text.
                val reason = (failure.cause ?: failure).message?.takeIf { it.isNotBlank() }
                    ?: CaltanixBundle.message("controller.unknownError")
                ApplicationManager.getApplication().invokeLater(
                    { differencesPanel.showActionError(reason) },
                    project.disposed,
                )
            }
        }
        // true means the body was handed to the controller, not that it was accepted; acceptance
        // is reported only through onAccepted.
        return true
    }

    private class ErrorPanel(onRetry: () -> Unit) : JBPanel<ErrorPanel>(BorderLayout()) {
        private val message = JBTextArea().apply {
            name = "errorMessageLabel"
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            isOpaque = false
            border = JBUI.Borders.empty()
            font = JBFont.h2()
        }
        private val details = JBTextArea().apply {
            name = "errorDetailsArea"
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            accessibleContext.accessibleName = CaltanixBundle.message("error.details")
        }
        private val detailsScroll = JBScrollPane(details).apply {
            border = JBUI.Borders.emptyTop(8)
            isVisible = false
        }
        private val detailsToggle = JButton(CaltanixBundle.message("common.details")).apply {
            name = "errorDetailsToggleButton"
            addActionListener { toggleDetails() }
        }
        private val supportLink = HyperlinkLabel(CaltanixBundle.message("error.support")).apply {
            name = "errorSupportLink"
            border = JBUI.Borders.emptyTop(8)
            addHyperlinkListener { BrowserUtil.browse("https://support.example/") }
        }

        init {
            border = JBUI.Borders.empty(8, 16, 16, 16)
            val header = JBPanel<JBPanel<*>>(BorderLayout()).apply {
                isOpaque = false
                add(message, BorderLayout.CENTER)
                add(
                    JBPanel<JBPanel<*>>(FlowLayout(FlowLayout.RIGHT, JBUI.scale(8), 0)).apply {
                        isOpaque = false
                        add(detailsToggle)
                        add(JButton(CaltanixBundle.message("error.retry")).apply {
                            name = "errorRetryButton"
                            addActionListener { onRetry() }
                        })
                    },
                    BorderLayout.EAST,
                )
            }
            add(header, BorderLayout.NORTH)
            add(detailsScroll, BorderLayout.CENTER)
            add(supportLink, BorderLayout.SOUTH)
        }

        fun render(message: String, details: String?) {
            this.message.text = message
            this.details.text = details.orEmpty()
            // Moves the caret to the start so long details open scrolled to the top.
            this.details.caretPosition = 0
            // The toggle is hidden for null or blank details. Each render collapses the details
            // and resets the toggle label.
            detailsToggle.isVisible = !details.isNullOrBlank()
            detailsToggle.text = CaltanixBundle.message("common.details")
            detailsScroll.isVisible = false
            revalidate()
            repaint()
        }

        private fun toggleDetails() {
            detailsScroll.isVisible = !detailsScroll.isVisible
            detailsToggle.text = CaltanixBundle.message(
                if (detailsScroll.isVisible) "common.hideDetails" else "common.details",
            )
            revalidate()
            repaint()
        }
    }

    private object IdeClipboardSink : ClipboardSink {
        override fun copy(value: String) {
            CopyPasteManager.getInstance().setContents(StringSelection(value))
        }
    }

    private object IdeOrgPreparationPresenter : OrgPreparationPresenter {
        override fun showReport(project: Project, title: String, message: String) {
            Messages.showInfoMessage(project, message, title)
        }

        /**
         * Only an explicit Yes confirms; closing the dialog counts as No.
         */
        override fun confirmPreparation(project: Project, title: String, message: String): Boolean =
            Messages.showYesNoDialog(
                project,
                message,
                title,
                CaltanixBundle.message("preparation.confirm.yes"),
                CaltanixBundle.message("preparation.confirm.no"),
                Messages.getQuestionIcon(),
            ) == Messages.YES
    }

    /**
     * One open editable body diff: tracks its document and, after an edit pause of
     * [EDIT_PAUSE_MILLIS], sends the backend the body when it differs from the retrieved
     * baseline (or null when it no longer does).
     */
    internal inner class OpenDiffRegistration(
        val sessionId: Long,
        val key: ComponentKey,
        private val document: Document,
    ) {
        /** The retrieved text the document started with. */
        private val baseline = document.text

        /** The body last accepted for sending; null while none is recorded. */
        private var lastSentBody: String? = null

        /**
         * Each registration has its own timer, so pauses in one diff do not delay another.
         */
        internal val pauseTimer: EditPauseTimer = editPauseTimers.create(
            EDIT_PAUSE_MILLIS,
            CaltanixPanelOpenDiffRegistrationPauseTimerClosure(this),
        )

        private val documentListener = CaltanixPanelOpenDiffRegistrationDocumentListenerClosure(this)

        fun attach() = document.addDocumentListener(documentListener)

        /**
         * The timer is stopped first, so a pending edit is not delivered after the listener is
         * gone.
         */
        fun detach() {
            pauseTimer.stop()
            document.removeDocumentListener(documentListener)
        }

        fun stopPauseTimer() = pauseTimer.stop()

        /** Sends the document's current body unless it equals the last one sent. */
        fun deliverEdit() {
            // Text equal to the baseline becomes null, so typing back to the original clears the
            // recorded edit instead of sending an unchanged body.
            val body = document.text.takeIf { isBodyEdited(baseline, it) }
            // Example with baseline "a": typing "ab" sends "ab", undoing back to "a" sends null,
            // and another pause with no change sends nothing.
            if (body == lastSentBody) return
            // Only remember the body once the send was accepted.
            if (sendComponentBody(sessionId, key, body)) lastSentBody = body
        }

        /**
         * Resets the document to its retrieved baseline. The write goes through a write
         * command, as the document may only be changed inside a command.
         */
        fun resetToBaseline() {
            // Skips the write command when the document already holds the baseline.
            if (document.text != baseline) {
                WriteCommandAction.runWriteCommandAction(project) { document.setText(baseline) }
            }
            // Stopped after the write, so a timer started by the write's own document change does
            // not outlive the reset. lastSentBody null then matches the null body just accepted.
            pauseTimer.stop()
            lastSentBody = null
        }
    }
}


/** Metadata types whose body is shown as plain text. */
private val PLAIN_TEXT_BODY_TYPES = setOf("ApexClass", "ApexTrigger")

/** The bundle key naming this FLS mode. */
internal fun FlsMode.messageKey(): String {
  return when (this) {
    FlsMode.NONE -> "review.flsMode.none"
    FlsMode.ADDITIVE -> "review.flsMode.additive"
    FlsMode.ALL -> "review.flsMode.all"
  }
}

/** The source text is editable only when the row is and source editing is allowed. */
internal fun isSourceEditable(rowEditable: Boolean, allowSourceEditing: Boolean): Boolean {
  // Both must be true; either one alone keeps the source read-only.
  return allowSourceEditing && rowEditable
}

/** Whether the current text differs from the baseline that was shown. */
internal fun isBodyEdited(baseline: String, currentText: String): Boolean {
  return currentText != baseline
}

/**
 * The rows Deploy actually carries: the selected rows that can deploy.
 * A no-difference row rides along only to transfer its permissions, and
 * only when the FLS mode transfers FLS.
 */
internal fun deployableSelectedRows(
  differences: List<FieldDifference>,
  selected: Set<ComponentKey>,
  flsMode: FlsMode,
): List<FieldDifference> {
  // Example: a selected NO_CHANGE row with canDeploy false ships only when flsMode.transfersFls
  // and canSyncPermissions are both true. An unselected row never ships, whatever it can do.
  return differences.filter { difference ->
    difference.key in selected &&
      (difference.canDeploy ||
        (flsMode.transfersFls &&
          difference.change == ChangeKind.NO_CHANGE &&
          difference.canSyncPermissions))
  }
}

/**
 * Which two-way diffs a pair earns. The metadata diff opens when either
 * side has metadata text and attributes differ; the body diff opens unless
 * only the metadata diff has something to show.
 */
internal fun planDiffWindows(
  sourceMetadataText: String?,
  targetMetadataText: String?,
  attributeDifferenceCount: Int,
  bodyChanged: Boolean,
): DiffWindowPlan {
  // Examples: both texts null gives the body diff only. Metadata text with 3 attribute differences
  // and bodyChanged false gives the attribute diff only, and with bodyChanged true gives both.
  // Metadata text with 0 differences gives the body diff only.
  val hasSidecar = sourceMetadataText != null || targetMetadataText != null
  val sidecar = hasSidecar && attributeDifferenceCount > 0
  // Whenever the attribute diff is not planned the body diff is, so at least one window always
  // opens.
  val showBody = !sidecar || bodyChanged
  return DiffWindowPlan(sidecar = sidecar, body = showBody)
}

/**
 * The full picture: every attribute, side by side, so the one that
 * actually changed is visible in context. Read-only on both sides.
 */
internal fun buildSidecarDiffRequest(
  project: Project,
  metadataType: String,
  name: String,
  result: ComponentSourceResult,
): SimpleDiffRequest {
  val factory = DiffContentFactory.getInstance()

  // A missing side shows as empty content, so metadata present in one org only still diffs against
  // nothing.
  val left: DiffContent =
    result.sourceMetadataText?.let { factory.create(project, it, XmlFileType.INSTANCE) } ?: factory.createEmpty()
  val right: DiffContent =
    result.targetMetadataText?.let { factory.create(project, it, XmlFileType.INSTANCE) } ?: factory.createEmpty()

  return SimpleDiffRequest(
    CaltanixBundle.message("review.diff.metadataTitle", metadataType, name),
    left,
    right,
    result.sourceLabel,
    result.targetLabel,
  )
}

/**
 * Builds the body diff with source on the left and target on the right. The left side is editable
 * only when editable is set and source text exists. In that case an EditableSourceDiffRequest
 * carries the baseline and the close and edit callbacks.
 */
internal fun buildEditableDiffRequest(
  project: Project,
  title: String,
  result: ComponentSourceResult,
  editable: Boolean,
  fileType: FileType,
  onClosed: () -> Unit = {},
  onEdited: (String) -> Unit,
): SimpleDiffRequest {
  val factory = DiffContentFactory.getInstance()

  val shownText = result.sourceText
  val left: DiffContent =
    when {
      // With no source text the left side is empty, and a plain read-only request is built even
      // when editable is true.
      shownText == null -> factory.createEmpty()
      // Only the left (source) side is ever editable; the target side is always read-only.
      editable -> factory.createEditable(project, shownText, fileType)
      else -> factory.create(project, shownText, fileType)
    }
  val right: DiffContent =
    result.targetText?.let { factory.create(project, it, fileType) } ?: factory.createEmpty()

  // Capture the text as it actually landed in the editor rather than the
  // wire copy.
  return if (editable && shownText != null) {
    // The baseline is read back from the created document rather than taken from the wire text,
    // because the document may hold a normalised copy (IntelliJ documents store line breaks as
    // "\n"). Comparing edits against the raw text would then report an edit nobody made.
    val baseline = (left as? DocumentContent)?.document?.text ?: shownText
    EditableSourceDiffRequest(
      title,
      left,
      right,
      CaltanixBundle.message("review.diff.sourceTitle.editable", result.sourceLabel),
      result.targetLabel,
      baseline,
      onClosed,
      onEdited,
    )
  } else {
    SimpleDiffRequest(title, left, right, result.sourceLabel, result.targetLabel)
  }
}
