// Stand-in for the IntelliJ IDE host: loads the plugin from its plugin.xml as the IDE does and shows its tool window in a frame.
package ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** The parts of META-INF/plugin.xml that the host acts on. */
class PluginDescriptor(
    val name: String,
    val services: List<Pair<String, String>>,
    val toolWindowId: String,
    val toolWindowFactory: String,
    val toolWindowIcon: String?,
) {
    companion object {
        fun load(): PluginDescriptor {
            val xml = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                ?: error("META-INF/plugin.xml is not on the classpath")
            val root = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
            fun elements(tag: String) = root.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
            val services = elements("applicationService").map { service ->
                val implementation = service.getAttribute("serviceImplementation")
                service.getAttribute("serviceInterface").ifEmpty { implementation } to implementation
            }
            // single() makes loading fail unless plugin.xml declares exactly one toolWindow, and
            // only applicationService entries are read; the IDE accepts any number of tool
            // windows, including none, and also registers project services.
            val toolWindow = elements("toolWindow").single()
            return PluginDescriptor(
                elements("name").single().textContent,
                services,
                toolWindow.getAttribute("id"),
                toolWindow.getAttribute("factoryClass"),
                toolWindow.getAttribute("icon").ifEmpty { null },
            )
        }
    }

    /** Registers the declared application services. */
    fun registerServices() {
        val application = ApplicationManager.getApplication()
        services.forEach { (service, implementation) -> application.registerService(Class.forName(service), Class.forName(implementation)) }
    }

    /** The icon named as `package.Class.FIELD`. */
    fun icon(): Icon? = toolWindowIcon?.let {
        // Only a static field reference resolves here; the IDE also accepts an icon resource path
        // in this attribute.
        Class.forName(it.substringBeforeLast('.')).getField(it.substringAfterLast('.')).get(null) as Icon
    }
}

/** An open project: disposing it disposes what the plugin registered under it. */
class HostProject : Project {
    @Volatile private var disposed = false

    override fun isDisposed(): Boolean = disposed

    override fun getDisposed(): Condition<*> = Condition<Any?> { disposed }

    override fun dispose() {
        disposed = true
    }
}

/** A tool window whose contents are shown in one panel. */
class HostToolWindow(val panel: JPanel = JPanel(BorderLayout())) : ToolWindow, ContentManager {
    private val contents = mutableListOf<Content>()

    override fun getContentManager(): ContentManager = this

    override fun addContent(content: Content) {
        // Each content goes into the panel's center, which holds one component, so only the last
        // one added stays visible. The IDE shows several contents as tabs.
        contents += content
        panel.add(content.component, BorderLayout.CENTER)
        panel.revalidate()
    }

    override fun getContents(): Array<Content> = contents.toTypedArray()
}

/** Loads the plugin and creates its tool window content for a new project, on the EDT. */
fun openToolWindow(descriptor: PluginDescriptor = PluginDescriptor.load()): Pair<HostProject, HostToolWindow> {
    val project = HostProject()
    val toolWindow = HostToolWindow()
    val factory = Class.forName(descriptor.toolWindowFactory).getDeclaredConstructor().newInstance() as ToolWindowFactory
    factory.createToolWindowContent(project, toolWindow)
    return project to toolWindow
}

/** The stand-in core's launcher, `stubs/sf-core-server`, beside the build's `target/classes`. */
fun coreLauncher(): Path =
    Path.of(PathManager.getJarPathForClass(PluginDescriptor::class.java)!!).parent.parent.resolve("stubs/sf-core-server")

fun main() {
    if (System.getProperty("sf.core.server.path").isNullOrBlank()) {
        System.setProperty("sf.core.server.path", coreLauncher().toString())
    }
    val descriptor = PluginDescriptor.load()
    descriptor.registerServices()
    SwingUtilities.invokeLater {
        val (project, toolWindow) = openToolWindow(descriptor)
        JFrame("${descriptor.name}: ${descriptor.toolWindowId}").apply {
            name = "toolWindowFrame"
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            // The tool window's stripe button: its icon and id.
            add(JLabel(descriptor.toolWindowId, descriptor.icon(), SwingConstants.LEFT), BorderLayout.NORTH)
            add(toolWindow.panel, BorderLayout.CENTER)
            size = Dimension(1280, 800)
            setLocationRelativeTo(null)
            addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) {
                    Disposer.dispose(project)
                    val pool = AppExecutorUtil.getAppExecutorService()
                    pool.shutdown()
                    pool.awaitTermination(10, TimeUnit.SECONDS)
                    System.exit(0)
                }
            })
            isVisible = true
        }
    }
}
