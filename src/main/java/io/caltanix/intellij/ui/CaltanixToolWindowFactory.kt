/*
 * Builds the Caltanix tool window by starting a supervised engine client, wiring settings and
 * license listeners into it, and showing a panel that drives it. Supervisor callbacks reach the
 * EDT through an executor that refuses work once the project is disposed. Every listener, the
 * panel and the supervisor are tied to the project's disposal. The supervisor starts only after
 * the panel is in the tool window.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.util.concurrency.AppExecutorUtil

import io.caltanix.intellij.client.CoreClientSupervisor
import io.caltanix.intellij.client.CoreServerLauncher
import io.caltanix.intellij.client.reasonFor
import io.caltanix.intellij.settings.CaltanixLicense
import io.caltanix.intellij.settings.CaltanixLogLocation
import io.caltanix.intellij.settings.CaltanixSettings

import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

class CaltanixToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Runs work on the EDT, and rejects it once the project is disposed.
    val uiExecutor =
      Executor { command ->
        if (project.isDisposed) {
          // Rejecting here stops callbacks from being queued against a project that no longer
          // exists.
          throw RejectedExecutionException()
        }
        ApplicationManager.getApplication().invokeLater(command)
      }

    // Goes two directories up from the plugin jar and adds "bin", so a jar at plugins/x/lib/a.jar
    // gives plugins/x/bin. If the jar path or either parent is unknown, it uses the plugins path
    // plus the fixed directory name instead.
    val binDirectory =
      PathManager.getJarPathForClass(CaltanixToolWindowFactory::class.java)
        ?.let { Path.of(it).parent?.parent?.resolve("bin") }
        ?: Path.of(PathManager.getPluginsPath()).resolve(FALLBACK_PLUGIN_DIRECTORY).resolve("bin")
    val workspaceRoot = Path.of(PathManager.getSystemPath())
    val logLocation = CaltanixLogLocation.getInstance()
    val license = CaltanixLicense.getInstance()

    // A single lambda is shared, so the supervisor and the panel always agree on whether progress
    // details are shown.
    val progressEnabled = { true }
    val supervisor =
      CoreClientSupervisor(
        CoreServerLauncher(binDirectory),
        workspaceRoot,
        uiExecutor,
        progressEnabled = progressEnabled,
        logLevel = { CaltanixSettings.getInstance().logLevelOrDefault().wireId },
        onLogPath = { path -> logLocation.path = path },
        onLicense = { license.publish(it) },
      )
    // Key changes reach the engine; a refused key is reported as a request failure.
    val keyListener =
      license.registerKeyListener { key ->
        supervisor.setLicense(key).whenComplete { accepted, _ ->
          accepted?.let(::reasonFor)?.let(license::reportRequestFailure)
        }
      }
    Disposer.register(project, keyListener)
    // A level change reaches the engine immediately.
    val levelListener = logLocation.registerLevelListener(supervisor::setLogLevel)
    Disposer.register(project, levelListener)

    val panel =
      CaltanixPanel(
        project = project,
        controller = supervisor,
        showProgressDetails = progressEnabled,
      )

    registerLifecycle(project, panel, supervisor)
    // A changed setting reaches the open panel.
    Disposer.register(project, logLocation.registerSettingsListener { panel.refreshDeploySettings() })

    val content = ContentFactory.getInstance().createContent(panel, null, false)
    toolWindow.contentManager.addContent(content)
    // Starting comes last, so the panel and all listeners already exist when the supervisor begins
    // reporting.
    supervisor.start()
  }

  companion object {
    private const val FALLBACK_PLUGIN_DIRECTORY = "caltanix"

    /**
     * On disposal closes the panel, then closes the supervisor on an
     * application pool thread rather than the disposing thread.
     */
    fun registerLifecycle(
      parent: Disposable,
      panel: CaltanixPanel,
      supervisor: CoreClientSupervisor,
    ) {
      Disposer.register(parent) {
        panel.close()
        // Moving close off the disposing thread keeps a possibly slow engine shutdown from
        // blocking disposal.
        AppExecutorUtil.getAppExecutorService().execute { supervisor.close() }
      }
    }
  }
}
