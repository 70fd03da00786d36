package io.caltanix.intellij.client

import io.caltanix.intellij.settings.LayoutMode
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.ComponentSourceResult
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.EndpointSide
import io.caltanix.intellij.ui.model.FlsContainerChoice
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.GitRepoInspection
import io.caltanix.intellij.ui.model.ProgressUpdate
import io.caltanix.intellij.ui.model.WorkflowState

import java.util.concurrent.CompletableFuture

/**
 * Facade exposing observable workflow state and the user actions that drive it,
 * using plain JDK types such as [CompletableFuture].
 */
interface WorkflowClient : AutoCloseable {
    val state: WorkflowState

    /** Returns an [AutoCloseable] that removes the listener when closed. */
    fun addStateListener(listener: (WorkflowState) -> Unit): AutoCloseable

    /**
     * Registers a listener for progress updates. The default implementation is a
     * no-op that never emits.
     */
    fun addProgressListener(listener: (ProgressUpdate) -> Unit): AutoCloseable = AutoCloseable { }

    fun loadOrgs()

    fun restart()

    /** Selects [endpoint] for the given [side]. */
    fun selectEndpoint(side: EndpointSide, endpoint: DeployEndpoint)

    /** Inspects a local repo path. */
    fun inspectGitRepo(path: String): CompletableFuture<GitRepoInspection>

    /** Initializes a repo and returns an updated [GitRepoInspection]. */
    fun initGitRepo(path: String): CompletableFuture<GitRepoInspection>

    /** Registers an org alias for [side]. */
    fun createOrgAlias(side: EndpointSide, alias: String, instanceUrl: String)

    /** Probes org preparation. */
    fun inspectOrgPreparation()

    /** Applies org preparation. */
    fun applyOrgPreparation()

    /** Selects [metadataType] relative to [currentSelection]. */
    fun selectMetadataType(metadataType: String, currentSelection: Set<String>)

    /**
     * Compares [currentSelection] using the chosen [layoutMode].
     *
     * @param allowBestEffortOnProduction defaults to false.
     * @param retryUnexpectedErrorsAlone defaults to false.
     */
    fun compare(
        currentSelection: Set<String>,
        layoutMode: LayoutMode,
        allowBestEffortOnProduction: Boolean = false,
        retryUnexpectedErrorsAlone: Boolean = false,
    )

    /** Exports the manifest for [currentSelection] to [path]. Returns a future. */
    fun exportManifest(path: String, currentSelection: Set<String>): CompletableFuture<Unit>

    /** Clears the manifest. Returns a future. */
    fun clearManifest(): CompletableFuture<Unit>

    /** Exports the session described by [live] to [path]. Returns a future. */
    fun exportSession(path: String, live: SessionExportRequest): CompletableFuture<Unit>

    /** Imports a manifest into the current session. */
    fun importManifest(path: String)

    /** Imports a session file. */
    fun importSession(path: String)

    /** Returns to the selection step from Diff Review. */
    fun backToSelection()

    /** Deploys [selected] with the given [flsMode] and [deployMode]. */
    fun deploy(selected: Set<ComponentKey>, flsMode: FlsMode, deployMode: DeployMode)

    /** Confirms the FLS container choices for the current plan. */
    fun confirmFlsContainers(containers: Collection<FlsContainerChoice>, deployMode: DeployMode?)

    /** Confirms the tests to run for [sessionId]. */
    fun confirmTests(sessionId: Long, tests: Collection<String>, deployMode: DeployMode?)

    /** Runs a quick deploy. */
    fun quickDeploy()

    /** Returns to Diff Review. */
    fun backToReview()

    /** Confirms a target-health [action] for the given [findings]. */
    fun confirmTargetHealth(action: String, findings: List<Int> = emptyList())

    /** Cancels the live session. */
    fun cancel()

    /** Requests the source of one component in session [sessionId]. */
    fun componentSource(sessionId: Long, key: ComponentKey): CompletableFuture<ComponentSourceResult>

    /**
     * Saves [body] as the edited source of one component. The future tells whether the
     * component was edited.
     */
    fun setComponentBody(sessionId: Long, key: ComponentKey, body: String?): CompletableFuture<Boolean>
}
