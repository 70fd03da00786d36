package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.caltanix.intellij.settings.LayoutMode
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.ComponentSourceParser
import io.caltanix.intellij.ui.model.ComponentSourceResult
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.EndpointSide
import io.caltanix.intellij.ui.model.FlsContainerChoice
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.GitBranchKind
import io.caltanix.intellij.ui.model.GitRepoInspection
import io.caltanix.intellij.ui.model.GitRepoInspectionParser
import io.caltanix.intellij.ui.model.ProgressParser
import io.caltanix.intellij.ui.model.ProgressUpdate
import io.caltanix.intellij.ui.model.StateParseException
import io.caltanix.intellij.ui.model.StateParser
import io.caltanix.intellij.ui.model.WorkflowState
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * [WorkflowClient] implementation that routes calls over the JSON-RPC
 * workflow service and surfaces `workflow/stateChanged` notifications.
 *
 * The plugin's RPC plumbing dispatches each `(method, params)` into [send]
 * and forwards every notification into [handleNotification].
 *
 *  - [send] is a one-shot JSON-RPC request: `send(method, params)` returns
 *    a `CompletableFuture<JsonNode>` that completes when the engine
 *    responds. For state-changing calls the response is only inspected for
 *    an `operationId`; the new state arrives as a `workflow/stateChanged`
 *    notification (see [handleNotification]).
 *  - [handleNotification] parses the wire-shape state (via [StateParser])
 *    into a [WorkflowState] and forwards it to the listeners registered
 *    via [addStateListener].
 *  - `state` is the most recently delivered state, initialised to
 *    [WorkflowState.LoadingOrgs].
 */
class WorkflowRpcClient(
    private val send: (String /*method*/, JsonNode? /*params*/) -> CompletableFuture<JsonNode>,
    private val uiExecutor: Executor,
    private val mapper: ObjectMapper = ObjectMapper(),
) : WorkflowClient {

    private val listeners: MutableList<(WorkflowState) -> Unit> =
        Collections.synchronizedList(ArrayList())

    /**
     * Listeners for streaming progress frames. Kept separate from
     * [listeners] so progress updates never arrive on the state path.
     */
    private val progressListeners: MutableList<(ProgressUpdate) -> Unit> =
        Collections.synchronizedList(ArrayList())

    /** Last delivered state; [WorkflowState.LoadingOrgs] until the first notification. */
    @Volatile
    private var currentState: WorkflowState = WorkflowState.LoadingOrgs

    /**
     * Highest operation id seen in a dispatch response or a
     * `workflow/progress` frame. Progress frames with a lower id are dropped.
     */
    @Volatile
    private var lastOperationId: Long? = null

    /**
     * Future of the most recently dispatched request. [cancel] waits on it
     * when still in flight so the cancel carries the matching op id.
     */
    @Volatile
    private var lastDispatch: CompletableFuture<JsonNode>? = null

    override val state: WorkflowState
        get() = currentState

    override fun addStateListener(listener: (WorkflowState) -> Unit): AutoCloseable {
        listeners.add(listener)
        // Removal goes by equality and drops one occurrence, so a listener registered twice needs
        // both handles closed.
        return AutoCloseable { listeners.remove(listener) }
    }

    /**
     * Register a listener for streaming `workflow/progress` frames.
     * Out-of-order frames (op id below [lastOperationId]) are dropped
     * before being dispatched. Returns an [AutoCloseable] that unregisters
     * the listener.
     */
    override fun addProgressListener(listener: (ProgressUpdate) -> Unit): AutoCloseable {
        progressListeners.add(listener)
        return AutoCloseable { progressListeners.remove(listener) }
    }

    override fun loadOrgs() {
        dispatch("workflow/loadOrgs", null)
    }

    override fun restart() {
        dispatch("workflow/newComparison", null)
    }

    /**
     * Issue `workflow/selectSource` / `workflow/selectTarget`, serialising
     * [endpoint] as a tagged-union JSON object. For `DeployEndpoint.Git`
     * the shape includes the branch checkout spec with
     * `kind: "local" | "remote"` and the optional `base`.
     */
    override fun selectEndpoint(side: EndpointSide, endpoint: DeployEndpoint) {
        val method = when (side) {
            EndpointSide.SOURCE -> "workflow/selectSource"
            EndpointSide.TARGET -> "workflow/selectTarget"
        }
        val params = mapper.createObjectNode().apply {
            set<JsonNode>("endpoint", endpointNode(endpoint))
        }
        // The new state is not read from the response. It arrives later through
        // workflow/stateChanged.
        dispatch(method, params)
    }

    /**
     * Inspect [path] as a Git repository, parsing the response into the
     * [GitRepoInspection] hierarchy.
     */
    override fun inspectGitRepo(path: String): CompletableFuture<GitRepoInspection> {
        val params = mapper.createObjectNode().apply { put("path", path) }
        // Here the parsed response is returned to the caller instead of being tracked for cancel.
        // If GitRepoInspectionParser throws, the returned future completes exceptionally.
        return send("workflow/inspectGitRepo", params).thenApply { response ->
            GitRepoInspectionParser.parse(response)
        }
    }

    /**
     * Initialise a Git repository at [path]. The result is the post-init
     * repo inspection.
     */
    override fun initGitRepo(path: String): CompletableFuture<GitRepoInspection> {
        val params = mapper.createObjectNode().apply { put("path", path) }
        return send("workflow/initGitRepo", params).thenApply { response ->
            GitRepoInspectionParser.parse(response)
        }
    }

    private fun endpointNode(endpoint: DeployEndpoint): ObjectNode = mapper.createObjectNode().apply {
        when (endpoint) {
            is DeployEndpoint.Org -> {
                put("kind", "org")
                put("alias", endpoint.org.alias)
            }
            is DeployEndpoint.Git -> {
                put("kind", "git")
                put("path", endpoint.path)
                val branch = putObject("branch")
                branch.put("name", endpoint.branch.name)
                // A remote branch name carries its remote prefix: "origin/main" is sent unchanged
                // as the name, with remote "origin". A name without '/' is sent whole as the
                // remote.
                branch.put("kind", if (endpoint.branch.kind == GitBranchKind.REMOTE) "remote" else "local")
                if (endpoint.branch.kind == GitBranchKind.REMOTE) {
                    branch.put("remote", endpoint.branch.name.substringBefore('/'))
                }
                branch.put("isCurrent", endpoint.branch.isCurrent)
                branch.put("create", endpoint.branch.create)
                // The base key is always present, as an explicit null when there is no base.
                if (endpoint.branch.base == null) {
                    branch.putNull("base")
                } else {
                    branch.put("base", endpoint.branch.base)
                }
            }
        }
    }

    override fun createOrgAlias(side: EndpointSide, alias: String, instanceUrl: String) {
        val params = mapper.createObjectNode().apply {
            put("side", if (side == EndpointSide.SOURCE) "source" else "target")
            put("alias", alias)
            put("instanceUrl", instanceUrl)
        }
        dispatch("workflow/createOrgAlias", params)
    }

    override fun inspectOrgPreparation() {
        dispatch("workflow/inspectOrgPreparation", null)
    }

    override fun applyOrgPreparation() {
        dispatch("workflow/applyOrgPreparation", null)
    }

    override fun selectMetadataType(metadataType: String, currentSelection: Set<String>) {
        val params = mapper.createObjectNode().apply {
            put("metadataType", metadataType)
            val array: ArrayNode = putArray("currentSelection")
            currentSelection.forEach { array.add(it) }
        }
        dispatch("workflow/selectMetadataType", params)
    }

    /**
     * Forward the review-screen options to the engine via
     * `workflow/compare`. [layoutMode] is sent as its [LayoutMode.wireId];
     * the boolean flags are sent as-is.
     *
     * The comparison result arrives as the next `workflow/stateChanged`
     * notification.
     */
    override fun compare(
        currentSelection: Set<String>,
        layoutMode: LayoutMode,
        allowBestEffortOnProduction: Boolean,
        retryUnexpectedErrorsAlone: Boolean,
    ) {
        val params = mapper.createObjectNode().apply {
            val array: ArrayNode = putArray("currentSelection")
            currentSelection.forEach { array.add(it) }
            // This uses wireId rather than the enum name, so the Kotlin constant can be renamed
            // without changing the wire value.
            put("layoutMode", layoutMode.wireId)
            put("allowBestEffortOnProduction", allowBestEffortOnProduction)
            put("retryUnexpectedErrorsAlone", retryUnexpectedErrorsAlone)
        }
        dispatch("workflow/compare", params)
    }

    override fun exportManifest(
        path: String,
        currentSelection: Set<String>,
    ): CompletableFuture<Unit> {
        val params = mapper.createObjectNode().apply {
            put("path", path)
            val array: ArrayNode = putArray("currentSelection")
            currentSelection.forEach { array.add(it) }
        }
        return send("workflow/exportManifest", params).thenApply {
            WorkflowRpcClientExportManifestClosure(it)
        }
    }

    override fun exportSession(path: String, live: SessionExportRequest): CompletableFuture<Unit> {
        val params = mapper.createObjectNode().apply {
            // A null field is omitted, while an empty but non-null collection is sent as an empty
            // array.
            put("path", path)
            // Each field is only included when the live snapshot has one.
            live.currentSelection?.let { selection ->
                val array = putArray("currentSelection")
                selection.forEach { array.add(it) }
            }
            live.selected?.let { set ->
                val array = putArray("selected")
                set.forEach { key ->
                    array.addObject()
                        .put("metadataType", key.metadataType)
                        .put("name", key.name)
                }
            }
            // Enum constant names are the wire values, so renaming a constant changes what the
            // engine receives.
            live.flsMode?.let { put("flsMode", it.name) }
            live.tests?.let { list ->
                val array = putArray("tests")
                list.forEach { array.add(it) }
            }
            live.containers?.let { list ->
                val array = putArray("containers")
                list.forEach { c ->
                    array.addObject()
                        .put("kind", c.kind.name)
                        .put("apiName", c.apiName)
                }
            }
        }
        return send("workflow/exportSession", params).thenApply {
            WorkflowRpcClientExportSessionClosure(it)
        }
    }

    override fun clearManifest(): CompletableFuture<Unit> =
        send("workflow/clearManifest", null).thenApply { WorkflowRpcClientClearManifestClosure(it) }

    override fun importManifest(path: String) {
        val params = mapper.createObjectNode().apply { put("path", path) }
        dispatch("workflow/importManifest", params)
    }

    override fun importSession(path: String) {
        val params = mapper.createObjectNode().apply { put("path", path) }
        dispatch("workflow/importSession", params)
    }

    override fun backToSelection() {
        dispatch("workflow/back", null)
    }

    override fun deploy(selected: Set<ComponentKey>, flsMode: FlsMode, deployMode: DeployMode) {
        val params = mapper.createObjectNode().apply {
            val array: ArrayNode = putArray("selected")
            selected.forEach { key ->
                array.addObject()
                    .put("metadataType", key.metadataType)
                    .put("name", key.name)
            }
            // flsMode and deployMode go out as their enum constant names.
            put("flsMode", flsMode.name)
            put("deployMode", deployMode.name)
        }
        dispatch("workflow/deploy", params)
    }

    override fun confirmTests(
        sessionId: Long,
        tests: Collection<String>,
        deployMode: DeployMode?,
    ) {
        val params = mapper.createObjectNode().apply {
            put("sessionId", sessionId)
            val array: ArrayNode = putArray("tests")
            tests.forEach { array.add(it) }
            // When deployMode is null the key is left out entirely, rather than sent as null.
            deployMode?.let { put("deployMode", it.name) }
        }
        dispatch("workflow/confirmTests", params)
    }

    override fun confirmFlsContainers(
        containers: Collection<FlsContainerChoice>,
        deployMode: DeployMode?,
    ) {
        val params = mapper.createObjectNode().apply {
            val array: ArrayNode = putArray("containers")
            containers.forEach { container ->
                array.addObject()
                    .put("kind", container.kind.name)
                    .put("apiName", container.apiName)
            }
            // As in confirmTests, a null deployMode omits the key.
            deployMode?.let { put("deployMode", it.name) }
        }
        dispatch("workflow/confirmFlsContainers", params)
    }

    override fun quickDeploy() {
        dispatch("workflow/quickDeploy", null)
    }

    override fun backToReview() {
        dispatch("workflow/backToReview", null)
    }

    override fun confirmTargetHealth(action: String, findings: List<Int>) {
        val params = mapper.createObjectNode().apply {
            put("action", action)
            // findings is only sent when action is exactly "fix". For any other action the key is
            // absent, even when the list is non-empty.
            if (action == "fix") {
                val array: ArrayNode = putArray("findings")
                findings.forEach { array.add(it) }
            }
        }
        dispatch("workflow/confirmTargetHealth", params)
    }

    override fun componentSource(
        sessionId: Long,
        key: ComponentKey,
    ): CompletableFuture<ComponentSourceResult> {
        val params = mapper.createObjectNode().apply {
            put("sessionId", sessionId)
            put("metadataType", key.metadataType)
            put("name", key.name)
        }
        return send("workflow/componentSource", params).thenApply {
            ComponentSourceParser.parse(it)
        }
    }

    override fun setComponentBody(
        sessionId: Long,
        key: ComponentKey,
        body: String?,
    ): CompletableFuture<Boolean> {
        val params = mapper.createObjectNode().apply {
            put("sessionId", sessionId)
            put("metadataType", key.metadataType)
            put("name", key.name)
            // A null body is sent as an explicit JSON null, not omitted.
            if (body == null) {
                putNull("body")
            } else {
                put("body", body)
            }
        }
        return send("workflow/setComponentBody", params).thenApply {
            WorkflowRpcClientSetComponentBodyClosure(it)
        }
    }

    /**
     * Send `workflow/cancel` for the most recent operation id.
     *
     * Wire shape:
     * ```
     * { method: "workflow/cancel",
     *   params: { operationId: <long> } }
     * ```
     */
    override fun cancel() {
        // If a dispatch is still in flight, wait for its response so the
        // cancel carries that operation's id. The id may still be null;
        // then a null operationId is sent.
        val inFlight = lastDispatch
        // A finished or absent last dispatch means no response is pending, so lastOperationId is
        // used as it stands. When no id has ever been seen, sendCancel sends an explicit JSON
        // null.
        if (inFlight == null || inFlight.isDone) {
            sendCancel(lastOperationId)
        } else {
            // This handler runs on whichever thread completes the request, not on uiExecutor. A
            // failed request yields a null response, so the id falls back to lastOperationId.
            inFlight.whenComplete { response, _ ->
                val opId = operationIdOf(response) ?: lastOperationId
                sendCancel(opId)
            }
        }
    }

    private fun sendCancel(operationId: Long?) {
        val params = mapper.createObjectNode().apply {
            if (operationId != null) {
                put("operationId", operationId)
            } else {
                putNull("operationId")
            }
        }
        // The future for the cancel request is not kept, and its response is not read.
        send("workflow/cancel", params)
    }

    private fun operationIdOf(result: JsonNode?): Long? {
        result ?: return null
        val node = result.get("operationId") ?: return null
        // A string such as "12" is not a number and yields null. asLong truncates a fractional
        // number, so 12.7 becomes 12.
        return if (node.isNumber) node.asLong() else null
    }

    /**
     * Entry point for engine notifications.
     *
     *   - `workflow/progress` frames are parsed by [ProgressParser] into
     *     [ProgressUpdate] and delivered to the progress listeners.
     *   - `workflow/stateChanged` frames are parsed by [StateParser]
     *     and delivered to [listeners] on [uiExecutor]; a frame without a
     *     `state` field is dropped.
     *   - Any other method is dropped silently.
     */
    fun handleNotification(method: String, params: JsonNode) {
        when (method) {
            "workflow/progress" -> handleProgress(params)
            "workflow/stateChanged" -> {
                // Only an absent key returns here. An explicit "state": null arrives as a JSON
                // null node and is passed on to StateParser.
                val stateNode = params.get("state") ?: return
                val next = StateParser.parse(stateNode)
                deliver(next)
            }
            // Unknown methods are silently dropped.
        }
    }

    private fun handleProgress(params: JsonNode) {
        val update = try {
            ProgressParser.parse(params)
        } catch (ex: StateParseException) {
            // A malformed progress frame is dropped.
            return
        }
        // Out-of-order guard: drop any frame whose op id is lower than the
        // last one seen.
        synchronized(this) {
            // This takes the same lock as the handler in dispatch, so the check and the raise of
            // lastOperationId cannot interleave with a response arriving. With last id 7, a frame
            // for 5 is dropped, a frame for 7 is delivered without changing the id, and a frame
            // for 9 is delivered and raises it to 9.
            val lastOp = lastOperationId
            if (lastOp != null && update.operationId < lastOp) return
            if (lastOp == null || update.operationId > lastOp) {
                lastOperationId = update.operationId
            }
        }
        // Deliver on the UI executor to a snapshot of the listeners.
        try {
            // A RejectedExecutionException is a RuntimeException, so a rejected task is caught
            // below. lastOperationId has already been raised by then, even though the frame is
            // never delivered.
            uiExecutor.execute {
                // The copy is taken when the task runs, so a listener added or removed during this
                // pass does not change who receives this frame.
                val snapshot = progressListeners.toList()
                for (listener in snapshot) listener(update)
            }
        } catch (_: RuntimeException) {
            // Executor rejected the task; the frame is dropped.
        }
    }

    override fun close() {
        // No-op.
    }

    /**
     * Dispatch a request over [send], remember its future for [cancel],
     * and record the operation id when the response carries one.
     */
    private fun dispatch(method: String, params: JsonNode?) {
        // Every dispatch overwrites lastDispatch, so cancel only follows the newest request. Calls
        // made through send directly, such as inspectGitRepo, the exports, componentSource and
        // cancel itself, never set lastDispatch or lastOperationId.
        val future = send(method, params).also { lastDispatch = it }
        future.whenComplete { response, _ ->
            // Keep the highest operation id seen so older progress frames
            // are filtered.
            val opId = response?.get("operationId")
            // A missing or non-numeric operationId is ignored. The id only grows: if the response
            // with id 12 arrives before the one with id 10, it stays 12.
            if (opId != null && opId.isNumber) {
                val n = opId.asLong()
                synchronized(this) {
                    val previous = lastOperationId
                    if (previous == null || n > previous) {
                        lastOperationId = n
                    }
                }
            }
        }
    }

    private fun deliver(next: WorkflowState) {
        // Unlike the progress path, a rejected task is not caught here, so the exception reaches
        // the caller of handleNotification.
        uiExecutor.execute {
            // currentState is written on the UI executor, so `state` read on another thread can
            // lag behind notifications that have been received but not yet run. States are applied
            // in the order the executor runs them.
            currentState = next
            val snapshot = listeners.toList()
            for (listener in snapshot) listener(next)
        }
    }
}
