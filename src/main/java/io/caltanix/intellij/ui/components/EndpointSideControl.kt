package io.caltanix.intellij.ui.components

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.EndpointSide
import io.caltanix.intellij.ui.model.GitBranchInfo
import io.caltanix.intellij.ui.model.GitBranchKind
import io.caltanix.intellij.ui.model.GitBranchRef
import io.caltanix.intellij.ui.model.GitRepoInspection
import io.caltanix.intellij.ui.model.NewOrgAlias
import java.awt.BorderLayout
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.util.concurrent.CompletableFuture
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * The editor for ONE side (source or target) of the deploy binding: a kind combo, the existing
 * org combo, and a Git row (repo path, branch, new branch) that shows when
 * [EndpointKindOption.GIT] is picked.
 *
 * It renders the binding's current [DeployEndpoint] when [render] is called.
 *
 * Inspection runs [debounceMs] after the last path edit. Each inspection request bumps
 * [inspectionGeneration] and hands its generation to the result handler.
 *
 * The new-branch button is shown only when [allowNewBranch]; it prompts for a name (via
 * [promptForBranchName]) and adds a created [GitBranchRef] based on the selected branch.
 */
class EndpointSideControl(
    private val side: EndpointSide,
    private val orgCombo: JComboBox<*>,
    private val allowNewBranch: Boolean,
    private val allowInitRepo: Boolean,
    private val onEndpointSelected: (DeployEndpoint) -> Unit,
    private val onInspectRepo: (String) -> CompletableFuture<GitRepoInspection>,
    private val onInitRepo: (String) -> CompletableFuture<GitRepoInspection>,
    private val onCreateOrgAlias: (NewOrgAlias) -> Unit,
    private val debounceMs: Int = DEFAULT_DEBOUNCE_MS,
    private val promptForBranchName: (Component, String) -> String? = EndpointSideControlPromptForBranchNameClosure,
    private val promptForNewAlias: (Component) -> NewOrgAlias? = EndpointSideControlPromptForNewAliasClosure,
    private val confirmInitRepo: (String) -> Boolean = EndpointSideControlConfirmInitRepoClosure,
) {
    companion object {
        /** Default delay after the last path edit before inspecting. */
        const val DEFAULT_DEBOUNCE_MS = 300

        // Cap on the branch dropdown's preferred width.
        val MAX_BRANCH_COMBO_WIDTH = JBUI.scale(160)
    }

    /**
     * Component names get this prefix, e.g. the source side's kind combo is named
     * "sourceEndpointKindCombo".
     */
    private val prefix = if (side == EndpointSide.SOURCE) "source" else "target"

    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        applyEnabled()
    }

    private val kindCombo: JComboBox<EndpointKindOption> =
        JComboBox(EndpointKindOption.entries.toTypedArray())
            .apply {
                name = "${prefix}EndpointKindCombo"
                renderer = SimpleListCellRenderer.create(EndpointSideControlKindComboRendererClosure)
                addActionListener { onKindChanged() }
            }

    private val pathField: TextFieldWithBrowseButton =
        TextFieldWithBrowseButton().apply {
            name = "${prefix}RepoPathField"
            addBrowseFolderListener(
                CaltanixBundle.message("selection.git.chooseRepo"),
                null,
                null,
                FileChooserDescriptorFactory.createSingleFolderDescriptor(),
            )
            // Every text edit — typing, the browse-folder pick, and a programmatic set — fires a
            // document event, so inspect from it. Edits made under [suppress] are ignored.
            textField.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = onPathChanged()
                override fun removeUpdate(e: DocumentEvent) = onPathChanged()
                override fun changedUpdate(e: DocumentEvent) = onPathChanged()
                private fun onPathChanged() {
                    // Programmatic sets from render are skipped here; render calls refreshBranches
                    // itself.
                    if (suppress) return
                    // With a non-positive debounce, every edit inspects at once instead of waiting
                    // for the timer.
                    if (debounceMs <= 0) refreshBranches() else pathDebounceTimer.restart()
                }
            })
        }

    private val branchModel = CollectionComboBoxModel<String>()
    private val branchCombo: EndpointSideControlBranchComboClosure =
        EndpointSideControlBranchComboClosure(branchModel).apply {
            name = "${prefix}BranchCombo"
            addActionListener {
                // Tooltip the chosen value so a long branch name stays readable.
                toolTipText = branchModel.selectedItem as? String
                emitGitEndpoint()
            }
        }

    private val newAliasButton: JButton =
        JButton(AllIcons.General.Add).apply {
            name = "${prefix}NewAliasButton"
            toolTipText = CaltanixBundle.message("selection.org.newAlias")
            addActionListener {
                // A null result means the prompt was dismissed, and no alias is created.
                val alias = promptForNewAlias(component)
                if (alias != null) onCreateOrgAlias(alias)
            }
        }

    private val newBranchButton: JButton =
        JButton(AllIcons.General.Add).apply {
            name = "${prefix}NewBranchButton"
            toolTipText = CaltanixBundle.message("selection.git.newBranch")
            // Visibility is fixed at construction; applyKindVisibility never changes it.
            isVisible = allowNewBranch
            addActionListener { promptForNewBranch() }
        }

    /**
     * Git controls. The repo-path field grows to fill the row; the branch combo and the "new
     * branch" button keep their preferred widths.
     */
    private val gitRowFields = JBPanel<JBPanel<*>>(GridBagLayout()).apply {
        isOpaque = false
        add(pathField, gitFieldConstraints(x = 0, weight = 1.0))
        add(branchCombo, gitFieldConstraints(x = 1, weight = 0.0))
        add(newBranchButton, gitFieldConstraints(x = 2, weight = 0.0))
    }

    /** Inline inspection failure text. */
    private val repoErrorLabel: JBLabel =
        JBLabel().apply {
            name = "${prefix}RepoErrorLabel"
            foreground = JBColor.namedColor("Label.errorForeground", JBColor.RED)
            isVisible = false
            alignmentX = Component.LEFT_ALIGNMENT
        }

    /**
     * Offered only when the inspection failed on a path that can be initialized as a repository
     * (see [applyInitButtonVisibility]). Confirms before initializing.
     */
    private val initRepoButton: JButton =
        JButton(CaltanixBundle.message("selection.git.initRepoButton")).apply {
            name = "${prefix}InitRepoButton"
            isVisible = false
            alignmentX = Component.LEFT_ALIGNMENT
            addActionListener { onInitRepoClicked() }
        }

    /** The inline-error column: the error text above the optional init action. */
    private val repoErrorPanel = JBPanel<JBPanel<*>>().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(repoErrorLabel)
        add(initRepoButton)
    }

    private val gitRow = JBPanel<JBPanel<*>>(BorderLayout()).apply {
        isOpaque = false
        add(gitRowFields, BorderLayout.NORTH)
        add(repoErrorPanel, BorderLayout.SOUTH)
        // The row stays hidden until the Git kind is selected.
        isVisible = false
    }

    val component: JPanel =
        JBPanel<JBPanel<*>>(BorderLayout()).apply {
            isOpaque = false
            add(kindCombo, BorderLayout.WEST)
            add(orgCombo, BorderLayout.CENTER)
            add(newAliasButton, BorderLayout.EAST)
            add(gitRow, BorderLayout.SOUTH)
        }

    /**
     * The one-shot timer fires once per quiet period, and each restart pushes the firing back. It
     * is used only when debounceMs is positive; the floor of 1 just keeps the delay valid
     * otherwise.
     */
    private val pathDebounceTimer =
        Timer(debounceMs.coerceAtLeast(1)) { refreshBranches() }
            .apply { isRepeats = false }

    // Bumped on every inspection or init request; each request hands its generation to the
    // result handler.
    internal var inspectionGeneration = 0L

    // Guards programmatic combo/field mutation so it does not re-emit an endpoint event.
    private var suppress = false

    private var current: DeployEndpoint? = null
    private var branches: Map<String, GitBranchInfo> = emptyMap()

    // The branch the user entered via the new-branch prompt, if any.
    private var createdBranch: GitBranchRef? = null

    // The most recent inspection result. The init-repository action is offered only for a
    // canInitialize failure, so this gates its visibility.
    private var lastInspection: GitRepoInspection? = null

    // Whether an inspection or init is in flight. The init action is held hidden meanwhile, so
    // the previous result cannot surface it over the new path.
    internal var inspecting = false

    /**
     * Renders the binding's current endpoint: a [DeployEndpoint.Git] shows the repo path and
     * selects its branch; an org selects the Salesforce kind; none leaves the kind being chosen.
     */
    fun render(endpoint: DeployEndpoint?) {
        // Setting the kind, path and branch fires the combo and document listeners. Suppress keeps
        // those echoes from re-emitting the endpoint, and the finally block clears it even if a
        // step throws.
        suppress = true
        try {
            current = endpoint
            when (endpoint) {
                is DeployEndpoint.Git -> {
                    kindCombo.selectedItem = EndpointKindOption.GIT
                    // Re-rendering the same path neither re-inspects nor clears the last
                    // inspection.
                    if (pathField.text != endpoint.path) {
                        pathField.text = endpoint.path
                        // Clearing the old result keeps the init action from showing for the new
                        // path before its own inspection arrives.
                        lastInspection = null
                        // The edit is suppressed, so inspect the new path here: its branches and
                        // errors replace the old path's, whose in-flight result is dropped.
                        refreshBranches()
                    }
                    // Reflect the endpoint's branch immediately.
                    val shown = if (endpoint.branch.create) CaltanixBundle.message("selection.git.newBranchLabel", endpoint.branch.name) else endpoint.branch.name
                    if (branchModel.selectedItem != shown) {
                        branchModel.selectedItem = shown
                    }
                }

                is DeployEndpoint.Org -> {
                    kindCombo.selectedItem = EndpointKindOption.SALESFORCE
                }

                // With no endpoint, the kind, path and branch stay as they are.
                null -> Unit
            }
            // This runs here because onKindChanged returns early while suppress is set.
            applyKindVisibility()
        } finally {
            suppress = false
        }
    }

    private fun applyEnabled() {
        kindCombo.isEnabled = enabled
        // An empty org combo stays disabled even when the control is enabled.
        orgCombo.isEnabled = enabled && orgCombo.itemCount > 0
        pathField.isEnabled = enabled
        // The branch controls stay disabled with no branches, since a new branch needs a selected
        // base.
        branchCombo.isEnabled = enabled && branchModel.size > 0
        newBranchButton.isEnabled = enabled && branchModel.size > 0
        newAliasButton.isEnabled = enabled
        // Only the enabled flag gates this; whether it shows is decided separately.
        initRepoButton.isEnabled = enabled
    }

    private fun onKindChanged() {
        if (suppress) return
        // GitHub binding is unsupported: a "GitHub" pick falls back to Salesforce.
        val picked = kindCombo.selectedItem as? EndpointKindOption
        if (picked == EndpointKindOption.GITHUB) {
            // Setting the combo fires its action listener again, which re-enters here with
            // Salesforce and applies the visibility, so this call must return instead of
            // continuing.
            kindCombo.selectedItem = EndpointKindOption.SALESFORCE
            return
        }
        applyKindVisibility()
        // Picking "Git" reveals the branch row and inspects the typed path.
        if (kindCombo.selectedItem == EndpointKindOption.GIT) refreshBranches()
    }

    /** Shows the Git row and hides both the org combo and the new-alias button for the Git kind,
     * shows the org combo (and the new-alias button) otherwise. */
    private fun applyKindVisibility() {
        val isGit = kindCombo.selectedItem == EndpointKindOption.GIT
        orgCombo.isVisible = !isGit
        newAliasButton.isVisible = !isGit
        gitRow.isVisible = isGit
        // The init action's eligibility depends on the endpoint kind, so reconcile it whenever
        // the row shows or hides.
        applyInitButtonVisibility()
        // Toggling visibility changes the layout, so the panel needs a new layout pass.
        component.revalidate()
    }

    private fun refreshBranches() {
        val path = pathField.text.trim()
        // A fresh request holds the init action hidden until its result arrives (see [inspecting]).
        inspecting = path.isNotEmpty()
        applyInitButtonVisibility()
        gitRow.revalidate()
        gitRow.repaint()
        if (path.isEmpty()) return
        // Every later inspection or init request bumps the generation again, so this token
        // identifies only this request when its result is handed back.
        val token = ++inspectionGeneration
        onInspectRepo(path).whenComplete(EndpointSideControlRefreshBranchesClosure(token, this))
    }

    internal fun applyInspectionResult(
        inspection: GitRepoInspection?, failure: Throwable?,
        fallbackErrorMessage: String = CaltanixBundle.message("selection.git.inspectError"),
    ) {
        // This is stored for failures as well. It is null when the future failed without a result,
        // which keeps the init action hidden.
        lastInspection = inspection
        // Replacing the model and selection fires the branch combo's listener. Under suppress,
        // emitGitEndpoint returns early, so an inspection never reports an endpoint by itself.
        suppress = true
        try {
            if (failure != null || inspection == null || !inspection.valid) {
                // A failed inspection also clears the map and the created branch, so nothing stale
                // can be emitted for this path.
                branches = emptyMap()
                createdBranch = null
                branchModel.replaceAll(emptyList())
                repoErrorLabel.text = inspection?.reason ?: fallbackErrorMessage
                repoErrorLabel.toolTipText = repoErrorLabel.text
                repoErrorLabel.isVisible = true
            } else {
                repoErrorLabel.text = ""
                repoErrorLabel.toolTipText = null
                repoErrorLabel.isVisible = false
                // An inspection with no branch list but a current branch yields one local entry
                // marked current, so the combo and the map are not left empty.
                val infos = inspection.branches.ifEmpty {
                    inspection.currentBranch?.let { listOf(GitBranchInfo(it, GitBranchKind.LOCAL, null, true)) }
                        ?: emptyList()
                }
                branches = infos.associateBy { it.name }
                // The rendered endpoint's branch on this path stays chosen, a new one under its label.
                val kept = (current as? DeployEndpoint.Git)?.takeIf { it.path == pathField.text.trim() }?.branch
                createdBranch = kept?.takeIf { it.create }
                val keptLabel = kept?.let { if (it.create) CaltanixBundle.message("selection.git.newBranchLabel", it.name) else it.name }
                // Only a kept new branch is appended under its label. A kept existing branch must
                // already be among the listed names to be chosen.
                branchModel.replaceAll(infos.map { it.name } + listOfNotNull(keptLabel.takeIf { createdBranch != null }))
                // Selection falls back from the kept label, to the repo's current branch, to the
                // first listed branch, to nothing. For example, with branches [main, dev] and a
                // rendered endpoint on dev at this same path, dev stays selected.
                branchModel.selectedItem = keptLabel?.takeIf { it in branchModel.items } ?: inspection.currentBranch ?: branchModel.items.firstOrNull()
            }
        } finally {
            suppress = false
        }
        // Re-apply the enable gate (the branch controls depend on the model size), then
        // reconcile the init action and re-layout the error column (its height can change with
        // the message).
        applyEnabled()
        applyInitButtonVisibility()
        gitRow.revalidate()
        gitRow.repaint()
    }

    /**
     * Shows the init action only when allowed ([allowInitRepo]), the Git kind is selected, the
     * repo path is non-blank, no inspection is in flight (see [inspecting]), and the last
     * inspection failed on a path that can be initialized.
     */
    private fun applyInitButtonVisibility() {
        val inspection = lastInspection
        initRepoButton.isVisible = allowInitRepo &&
            kindCombo.selectedItem == EndpointKindOption.GIT &&
            pathField.text.isNotBlank() &&
            !inspecting &&
            inspection != null && !inspection.valid && inspection.canInitialize
    }

    /**
     * Confirms, then initializes a repository at the typed path; the result is handled under a
     * fresh inspection generation.
     */
    private fun onInitRepoClicked() {
        val path = pathField.text.trim()
        if (path.isEmpty()) return
        // A declined confirmation bumps nothing, so an in-flight inspection still applies.
        if (!confirmInitRepo(path)) return
        // Invalidate any in-flight inspection and hold the init action hidden until the result
        // arrives.
        val token = ++inspectionGeneration
        inspecting = true
        applyInitButtonVisibility()
        gitRow.revalidate()
        gitRow.repaint()
        onInitRepo(path).whenComplete(EndpointSideControlOnInitRepoClickedClosure(token, this))
    }

    /** Prompts for a new branch name based on the selected branch and selects it. */
    private fun promptForNewBranch() {
        val selected = branchModel.selectedItem as? String ?: return
        val created = createdBranch
        val base = (
            if (created != null && selected == CaltanixBundle.message("selection.git.newBranchLabel", created.name)) {
                created.base
            } else {
                // A selected name missing from the map (such as a current branch not in the list)
                // gives no base, and the prompt is skipped.
                branches[selected]?.name
            }
            ) ?: return
        val name = promptForBranchName(component, CaltanixBundle.message("selection.git.newBranchPrompt"))
            ?.trim().orEmpty()
        if (name.isEmpty()) return
        val label = CaltanixBundle.message("selection.git.newBranchLabel", name)
        // Only one created branch is kept at a time: the previous label is removed before the new
        // one is added.
        created?.let {
            branchModel.remove(CaltanixBundle.message("selection.git.newBranchLabel", it.name))
        }
        // This marks the branch as to be created, not current, and based on the resolved base.
        createdBranch = GitBranchRef(name, GitBranchKind.LOCAL, false, true, base)
        branchModel.add(label)
        branchModel.selectedItem = label
        // Suppress is not set here, so the new selection is reported.
        emitGitEndpoint()
    }

    /**
     * Builds a [DeployEndpoint.Git] from the selected repo path + branch and reports it when it
     * differs from the current one; does nothing when the path or branch is absent.
     */
    internal fun emitGitEndpoint() {
        if (suppress) return
        if (kindCombo.selectedItem != EndpointKindOption.GIT) return
        val path = pathField.text.trim()
        // A null selection (an empty model) emits nothing.
        val branchName = branchModel.selectedItem as? String ?: return
        if (path.isEmpty()) return
        val created = createdBranch
        val branch =
            if (created != null && branchName == CaltanixBundle.message("selection.git.newBranchLabel", created.name)) created
            else branches[branchName]?.let { GitBranchRef(it.name, it.kind, it.isCurrent, false, null) } ?: return
        val endpoint = DeployEndpoint.Git(path, branch)
        // An endpoint equal to the current one is not reported again.
        if (endpoint == current) return
        // The current endpoint is updated before the callback, so a repeat of this same selection
        // is dropped.
        current = endpoint
        onEndpointSelected(endpoint)
    }

    /** Grid slot for a git-row field: a positive weight fills horizontally, and every control
     *  but the last keeps a scaled gap on its trailing side. */
    private fun gitFieldConstraints(x: Int, weight: Double) = GridBagConstraints().apply {
        gridx = x
        weightx = weight
        fill = if (weight > 0.0) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
        // A 6px (JBUI.scale(6)) gap between successive controls.
        insets = Insets(0, 0, 0, if (x < 2) JBUI.scale(6) else 0)
    }
}
