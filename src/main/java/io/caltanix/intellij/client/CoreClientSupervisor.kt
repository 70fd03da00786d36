/*
 * Supervises a spawned core process and forwards workflow calls to it over a JSON-RPC connection.
 * start or restart runs a launch on the launch executor. The launch spawns the process, wires a
 * connection and a WorkflowRpcClient into one Session, then sends initialize. The initialize
 * handshake checks the protocol version, reports the log path and license, and requests the first
 * state. Forwarding methods use the session's client only while its alive flag is set; otherwise
 * they drop the call or return a failed future. close, or a relaunch, disposes the old session
 * with a bounded graceful shutdown and then kills its process tree.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.diagnostic.Logger
import io.caltanix.intellij.settings.LayoutMode
import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.ComponentSourceResult
import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.EndpointSide
import io.caltanix.intellij.ui.model.FlsContainerChoice
import io.caltanix.intellij.ui.model.FlsMode
import io.caltanix.intellij.ui.model.GitRepoInspection
import io.caltanix.intellij.ui.model.LicenseInfo
import io.caltanix.intellij.ui.model.LicenseParser
import io.caltanix.intellij.ui.model.ProgressUpdate
import io.caltanix.intellij.ui.model.WorkflowState
import java.nio.file.Path
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Status line explaining why the license key was not applied; null when it was applied. */
fun reasonFor(outcome: SetLicenseOutcome): String? = when (outcome) {
    is SetLicenseOutcome.Applied -> null
    is SetLicenseOutcome.NotSent ->
        "The license key was not applied: the core process was not running."
    is SetLicenseOutcome.Failed ->
        "The license key was not applied: the core did not confirm the request."
}

/** Workflow client backed by a spawned core process. */
class CoreClientSupervisor(
    private val launcher: CoreServerLauncher,
    private val workspaceRoot: Path,
    /** Executor on which state changes are delivered to listeners. */
    private val uiExecutor: Executor,
    private val launchExecutor: Executor = Executor { Thread(it, "sf-core-launch").apply { isDaemon = true }.start() },
    private val mapper: ObjectMapper = ObjectMapper(),
    /** Bounded wait for the graceful shutdown response before destroyForcibly. */
    private val shutdownTimeout: Duration = Duration.ofSeconds(5),
    private val progressEnabled: () -> Boolean = CoreClientSupervisorProgressEnabledClosure,
    private val logLevel: () -> String = CoreClientSupervisorLogLevelClosure,
    private val onLogPath: (String?) -> Unit = CoreClientSupervisorLogPathClosure,
    internal val onLicense: (LicenseInfo?) -> Unit = CoreClientSupervisorLicenseClosure,
) : WorkflowClient {
    // Synchronized because callers add and remove listeners from their own threads while delivery
    // iterates a toList snapshot on another thread.
    private val listeners = Collections.synchronizedList(mutableListOf<(WorkflowState) -> Unit>())
    private val progressListeners = Collections.synchronizedList(mutableListOf<(ProgressUpdate) -> Unit>())
    // Set once by close; safeLaunch reads it after a launch returns so a session stored during
    // close is disposed instead of left running.
    private val closed = AtomicBoolean(false)
    // Lets only one relaunch of a dead core be queued at a time; it is cleared in the finally of
    // that relaunch task.
    private val relaunching = AtomicBoolean(false)

    // Volatile because the launch executor writes it and any caller thread reads it; null before
    // the first launch and after close.
    @Volatile private var session: Session? = null
    // Written only inside the deliver task on the UI executor; reads LoadingOrgs until the first
    // state is delivered.
    @Volatile private var currentState: WorkflowState = WorkflowState.LoadingOrgs

    /** The current workflow state as last delivered to listeners. */
    override val state: WorkflowState get() = currentState

    // The returned handle removes one occurrence of this listener, so adding the same lambda twice
    // needs two closes to remove it fully.
    override fun addStateListener(listener: (WorkflowState) -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    override fun addProgressListener(listener: (ProgressUpdate) -> Unit): AutoCloseable {
        progressListeners.add(listener)
        return AutoCloseable { progressListeners.remove(listener) }
    }

    /** Spawn the core process and run the `initialize` handshake. Idempotent is NOT guaranteed. */
    fun start() {
        // The launch runs on launchExecutor, by default a fresh daemon thread per call, so
        // spawning the process and sending initialize never block the caller.
        launchExecutor.execute { safeLaunch() }
    }

    private fun safeLaunch() {
        try {
            // Any exception from spawning or wiring becomes an Error state instead of escaping the
            // launch thread; handshake failures arrive later, asynchronously, in handshake.
            launch()
        } catch (failure: Exception) {
            deliver(WorkflowState.Error("Could not start the Salesforce core process.", failure.message))
            return
        }
        // Checked after launch returns: if close ran meanwhile, the session stored by this launch
        // is disposed and cleared here.
        if (closed.get()) {
            disposeSession(session) // close() ran while launching; do not orphan the new session
            session = null
        }
    }

    private fun launch() {
        val process = launcher.launch()
        // Per-session liveness flag shared with the failure listener and the handshake; every
        // forwarding method checks it before touching this session's client.
        val alive = AtomicBoolean(true)
        // Circular wiring: the connection needs a client handler, the client needs the connection.
        val clientRef = AtomicReference<WorkflowRpcClient?>()
        val connection = JsonRpcConnection(
            process.inputStream,
            process.outputStream,
            CoreClientSupervisorNotificationListenerClosure(clientRef),
            CoreClientSupervisorFailureListenerClosure(alive, this),
        )
        // The RPC client sends its requests through connection::request and receives uiExecutor
        // and the shared mapper.
        val rpc = WorkflowRpcClient(connection::request, uiExecutor, mapper)
        // States and progress from each new client are re-routed through this supervisor, so
        // listeners registered here keep working across relaunches.
        rpc.addStateListener { state -> deliver(state) }
        rpc.addProgressListener { update -> deliverProgress(update) }
        // Filled before connection.start so the notification listener can reach the client once
        // messages start flowing.
        clientRef.set(rpc)
        // Stored before the handshake so the handshake callbacks can clear session?.alive and
        // close can dispose a session that is still starting.
        session = Session(process, connection, rpc, alive)
        connection.start()

        // Only sends initialize; launch returns before the reply arrives, so safeLaunch's closed
        // check can run while the handshake is still pending.
        handshake(connection, rpc)
    }

    /**
     * Params of the `initialize` request: the protocol version, the workspace root and the
     * progress and log-level capabilities.
     */
    internal fun initializeParams(): ObjectNode {
        // With progress enabled and log level "info", the params read {protocolVersion: 41,
        // workspaceRoot: <root>, capabilities: {progress: true, log: "info"}}; both suppliers are
        // re-read on every call.
        val params = mapper.createObjectNode()
        params.put("protocolVersion", PROTOCOL_VERSION)
        params.put("workspaceRoot", workspaceRoot.toString())
        params.putObject("capabilities")
            .put("progress", progressEnabled())
            .put("log", logLevel())
        return params
    }

    private fun handshake(connection: JsonRpcConnection, client: WorkflowRpcClient) {
        // The callback runs on whichever thread completes the future, which is why state changes
        // go through deliver to reach the UI executor.
        connection.request("initialize", initializeParams()).whenComplete { result, failure ->
            if (failure != null) {
                // A core that fails the handshake is not live: a restart relaunches it.
                session?.alive?.set(false)
                deliver(
                    WorkflowState.Error(
                        "Could not start the Salesforce core process.",
                        failure.message,
                    ),
                )
                return@whenComplete
            }
            // onLogPath receives the string only when result.log.path is a JSON string; a null
            // result or a missing or non-text path passes null.
            onLogPath(result?.path("log")?.path("path")?.takeIf { it.isTextual }?.asText())
            // A null result or a missing field makes reported null, which fails the comparison
            // just as a core reporting 40 against 41 would.
            val reported = result?.get("protocolVersion")?.asInt()
            if (reported != PROTOCOL_VERSION) {
                // Clearing alive turns forwarding calls into no-ops, and makes restart relaunch
                // the core instead of reusing this one.
                session?.alive?.set(false)
                deliver(
                    WorkflowState.Error(
                        "Incompatible Salesforce core protocol version.",
                        "Expected $PROTOCOL_VERSION but the core reported $reported.",
                    ),
                )
                return@whenComplete
            }
            // Report the license posture before requesting the first workflow state.
            onLicense(LicenseParser.parse(result.path("license")))
            // The first state is fetched on the raw connection, and the get-state closure handles
            // the reply with the client and this supervisor.
            connection.request("workflow/getState", null).whenComplete(CoreClientSupervisorGetStateClosure(client, this))
        }
    }

    /**
     * Apply a log-level change live through `workflow/setLogLevel`. Best-effort — without a
     * live session the change is dropped silently.
     */
    fun setLogLevel(level: String) {
        // The session is read once, so the liveness check and the request use the same session
        // even if a relaunch replaces the field.
        val active = session?.takeIf { it.alive.get() } ?: return
        val params = mapper.createObjectNode()
        params.put("level", level)
        active.connection.request("workflow/setLogLevel", params).whenComplete { result, failure ->
            if (failure != null) {
                LOG.warn("workflow/setLogLevel failed", failure)
                return@whenComplete
            }
            // Only a JSON string path in the reply reaches onLogPath; without one, onLogPath is
            // not called and the earlier value stands.
            result?.path("path")?.takeIf { it.isTextual }?.asText()?.let(onLogPath)
        }
    }

    /**
     * Send (or clear) the license key on the live core session. Without a live session the
     * result is [SetLicenseOutcome.NotSent].
     */
    fun setLicense(key: String?): CompletableFuture<SetLicenseOutcome> {
        val active = session?.takeIf { it.alive.get() } ?: return CompletableFuture.completedFuture(SetLicenseOutcome.NotSent)
        val params = mapper.createObjectNode()
        // A null key is sent as an explicit JSON null, so "key" is present in every setLicense
        // request.
        if (key == null) params.putNull("key") else params.put("key", key)
        // This future goes to the set-license closure together with the reply handling, and the
        // caller receives it instead of the raw request future.
        val outcome = CompletableFuture<SetLicenseOutcome>()
        active.connection.request("workflow/setLicense", params).whenComplete(CoreClientSupervisorSetLicenseClosure(outcome, this))
        return outcome
    }

    // Like every withClient call, this silently does nothing when no live session exists.
    override fun loadOrgs() = withClient(WorkflowRpcClient::loadOrgs)

    override fun restart() {
        // Read once, so the liveness check, the live restart and the later disposal all refer to
        // the same session.
        val active = session
        if (active != null && active.alive.get()) {
            // A live core is restarted through its own client, and no process is relaunched.
            active.client.restart()
            return
        }
        // A dead core relaunches with a fresh handshake. Overlapping restarts collapse
        // into one relaunch.
        if (!relaunching.compareAndSet(false, true)) return
        // The dead session is disposed before the new launch; relaunching is cleared in finally
        // even if disposal throws, and safeLaunch catches launch failures itself.
        launchExecutor.execute {
            try {
                disposeSession(active)
                safeLaunch()
            } finally {
                relaunching.set(false)
            }
        }
    }

    override fun selectEndpoint(side: EndpointSide, endpoint: DeployEndpoint) =
        withClient { selectEndpoint(side, endpoint) }

    // Future-returning calls fail at once with IllegalStateException when no live session exists,
    // instead of dropping the request as withClient does.
    override fun inspectGitRepo(path: String): CompletableFuture<GitRepoInspection> =
        session?.takeIf { it.alive.get() }?.client?.inspectGitRepo(path)
            ?: CompletableFuture<GitRepoInspection>().apply {
                completeExceptionally(IllegalStateException("The Salesforce core process is not running."))
            }

    override fun initGitRepo(path: String): CompletableFuture<GitRepoInspection> =
        session?.takeIf { it.alive.get() }?.client?.initGitRepo(path)
            ?: CompletableFuture<GitRepoInspection>().apply {
                completeExceptionally(IllegalStateException("The Salesforce core process is not running."))
            }

    override fun createOrgAlias(side: EndpointSide, alias: String, instanceUrl: String) =
        withClient { createOrgAlias(side, alias, instanceUrl) }

    override fun selectMetadataType(metadataType: String, currentSelection: Set<String>) =
        withClient { selectMetadataType(metadataType, currentSelection) }

    override fun inspectOrgPreparation() = withClient(WorkflowRpcClient::inspectOrgPreparation)

    override fun applyOrgPreparation() = withClient(WorkflowRpcClient::applyOrgPreparation)

    override fun compare(
        currentSelection: Set<String>,
        layoutMode: LayoutMode,
        allowBestEffortOnProduction: Boolean,
        retryUnexpectedErrorsAlone: Boolean,
    ) = withClient {
        compare(
            currentSelection,
            layoutMode,
            allowBestEffortOnProduction,
            retryUnexpectedErrorsAlone,
        )
    }

    override fun exportManifest(
        path: String,
        currentSelection: Set<String>,
    ): CompletableFuture<Unit> =
        session?.takeIf { it.alive.get() }?.client?.exportManifest(path, currentSelection)
            ?: CompletableFuture<Unit>().apply {
                completeExceptionally(IllegalStateException("The Salesforce core process is not running."))
            }

    override fun exportSession(
        path: String,
        live: SessionExportRequest,
    ): CompletableFuture<Unit> =
        session?.takeIf { it.alive.get() }?.client?.exportSession(path, live)
            ?: CompletableFuture<Unit>().apply {
                completeExceptionally(IllegalStateException("The Salesforce core process is not running."))
            }

    override fun clearManifest(): CompletableFuture<Unit> =
        session?.takeIf { it.alive.get() }?.client?.clearManifest()
            ?: CompletableFuture<Unit>().apply {
                completeExceptionally(IllegalStateException("The Salesforce core process is not running."))
            }

    override fun importManifest(path: String) = withClient { importManifest(path) }

    override fun importSession(path: String) = withClient { importSession(path) }

    override fun backToSelection() = withClient(WorkflowRpcClient::backToSelection)

    override fun deploy(
        selected: Set<ComponentKey>,
        flsMode: FlsMode,
        deployMode: DeployMode,
    ) =
        withClient { deploy(selected, flsMode, deployMode) }

    override fun confirmTests(
        sessionId: Long,
        tests: Collection<String>,
        deployMode: DeployMode?,
    ) =
        withClient {
            confirmTests(sessionId, tests, deployMode)
        }

    override fun confirmFlsContainers(containers: Collection<FlsContainerChoice>, deployMode: DeployMode?) =
        withClient {
            confirmFlsContainers(containers, deployMode)
        }

    override fun quickDeploy() = withClient(WorkflowRpcClient::quickDeploy)

    override fun backToReview() = withClient(WorkflowRpcClient::backToReview)

    override fun confirmTargetHealth(action: String, findings: List<Int>) =
        withClient {
            confirmTargetHealth(action, findings)
        }

    override fun cancel() = withClient(WorkflowRpcClient::cancel)

    /** Fetch a component's source for the given session. */
    override fun componentSource(sessionId: Long, key: ComponentKey): CompletableFuture<ComponentSourceResult> =
        session?.takeIf { it.alive.get() }?.client?.componentSource(sessionId, key)
            ?: CompletableFuture<ComponentSourceResult>().apply {
                completeExceptionally(IllegalStateException("The Salesforce core process is not running."))
            }

    /** Persist a component's working body. */
    override fun setComponentBody(sessionId: Long, key: ComponentKey, body: String?): CompletableFuture<Boolean> =
        session?.takeIf { it.alive.get() }?.client?.setComponentBody(sessionId, key, body)
            ?: CompletableFuture<Boolean>().apply {
                completeExceptionally(IllegalStateException("The Salesforce core process is not running."))
            }

    override fun close() {
        // compareAndSet turns repeated close calls into no-ops; a launch still in progress is
        // cleaned up by safeLaunch's closed check.
        if (!closed.compareAndSet(false, true)) return
        disposeSession(session)
        session = null
    }

    private fun withClient(action: WorkflowRpcClient.() -> Unit) {
        // The session is read once per call; a null or dead session skips the action with no error
        // and no state change.
        session?.takeIf { it.alive.get() }?.client?.action()
    }

    internal fun transportFailureDetails(message: String): String {
        // Appends the sanitized stderr tail of the latest launch after a blank line, so "Lost"
        // becomes "Lost\n\n<tail>"; a blank tail returns the message unchanged.
        val stderr = DiagnosticSanitizer.sanitize(launcher.stderrTail())
        return if (stderr.isBlank()) message else message + "\n\n" + stderr
    }

    /** Fan a progress notification out to listeners. */
    internal fun deliverProgress(update: ProgressUpdate) {
        // Runs on the calling thread rather than the UI executor, over a snapshot, so a listener
        // may add or remove listeners while being notified.
        for (listener in progressListeners.toList()) listener(update)
    }

    internal fun deliver(next: WorkflowState) {
        // The state update and the listener calls happen in one uiExecutor task, so currentState
        // already equals next when each listener runs.
        uiExecutor.execute {
            currentState = next
            for (listener in listeners.toList()) listener(next)
        }
    }

    private fun disposeSession(target: Session?) {
        if (target == null) return
        target.connection.quiesce()
        // Graceful shutdown with a bounded wait, then force.
        try {
            // A failure or the timeout (5 seconds by default) is swallowed, so the connection is
            // still closed and the process still killed.
            target.connection.request("shutdown", null).get(shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
        }
        target.connection.close()
        // Kill the whole subtree so no sub-process outlives the core.
        target.process.descendants().forEach(ProcessHandle::destroyForcibly)
        // The core itself is killed last, after its descendants, even when it may already have
        // exited on shutdown.
        target.process.destroyForcibly()
    }

    // Bundles one launch's process, connection, client and alive flag, so disposal and liveness
    // checks act on one consistent session.
    private class Session(
        val process: Process,
        val connection: JsonRpcConnection,
        val client: WorkflowRpcClient,
        val alive: AtomicBoolean,
    )

    companion object {
        /** The bridge protocol version this UI speaks. */
        const val PROTOCOL_VERSION = 41
        val LOG = Logger.getInstance(CoreClientSupervisor::class.java)
    }
}
