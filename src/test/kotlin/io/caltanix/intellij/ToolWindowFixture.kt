package io.caltanix.intellij

import com.intellij.openapi.util.Disposer
import ide.HostProject
import ide.PluginDescriptor
import ide.coreLauncher
import ide.openToolWindow
import io.caltanix.intellij.settings.CaltanixConfigurable
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * The Caltanix tool window as the IDE opens it (plugin.xml, its services and factory, the
 * stand-in core on a fresh copy of the sample orgs), shown in a frame and driven by component names.
 */
class ToolWindowFixture : AutoCloseable {
    /**
     * Each fixture gets its own temp home, so runs never share state through it.
     */
    val home: Path = Files.createTempDirectory("caltanix-ide")
    private val project: HostProject
    private val frame: JFrame

    init {
        // Set before the tool window opens, so anything it resolves from idea.home.path sees this
        // directory.
        System.setProperty("idea.home.path", home.toString())
        val (opened, toolWindow) = onEdt { openToolWindow(descriptor) }
        project = opened
        frame = onEdt {
            JFrame("Caltanix").apply {
                contentPane = toolWindow.panel
                setSize(1280, 800)
                isVisible = true
            }
        }
    }

    /** The core's copy of an org folder. */
    fun org(alias: String): Path = home.resolve("system/sf-core/orgs/$alias")

    /** The showing component with this name, in the tool window or any other window. */
    inline fun <reified T : Component> find(name: String): T = findOrNull(name) as? T ?: error("no showing $name")

    /**
     * Searches only showing windows, so disposed or hidden dialogs never match.
     */
    fun findOrNull(name: String): Component? = onEdt {
        Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { search(it, name) }
    }

    /**
     * Depth-first with the first match winning, so a duplicate name resolves to the earliest in
     * component order.
     */
    private fun search(component: Component, name: String): Component? =
        if (component.name == name && component.isShowing) component
        else (component as? Container)?.components?.firstNotNullOfOrNull { search(it, name) }

    fun waitUntil(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // The condition is checked before the deadline, so a condition already true succeeds even
        // with a zero timeout; otherwise it is polled every 50 ms until check throws.
        while (!onEdt(condition)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    fun click(name: String) {
        waitUntil("$name enabled") { (findOrNull(name) as? AbstractButton)?.isEnabled == true }
        onEdt { find<AbstractButton>(name).doClick() }
    }

    fun choose(comboName: String, item: String) {
        waitUntil("$item in $comboName") { item in items(comboName) }
        // Selects by rendered text, so item must match what the renderer shows, not the model
        // value.
        onEdt { find<JComboBox<*>>(comboName).selectedIndex = items(comboName).indexOf(item) }
    }

    /** Clicks a button that opens a modal dialog, without waiting for the dialog to close. */
    fun clickLater(name: String) {
        waitUntil("$name enabled") { (findOrNull(name) as? AbstractButton)?.isEnabled == true }
        // Uses invokeLater rather than onEdt, because a modal dialog blocks doClick until it
        // closes and invokeAndWait would hang.
        SwingUtilities.invokeLater { find<AbstractButton>(name).doClick() }
    }

    /** Chooses [file] in the file chooser that is open (or opening), as if the user picked it and pressed OK. */
    fun chooseFile(file: File) {
        waitUntil("a file chooser") { findOrNull("fileChooser") != null }
        // selectedFile must be set before approveSelection, which closes the chooser as OK does.
        onEdt { find<JFileChooser>("fileChooser").apply { selectedFile = file }.approveSelection() }
    }

    /** The items of a combo box as its renderer shows them. */
    fun items(comboName: String): List<String> = onEdt {
        // Renders each item through the combo's own renderer into a throwaway JList, so the text
        // matches what users see; a missing combo gives an empty list.
        @Suppress("UNCHECKED_CAST")
        val combo = findOrNull(comboName) as? JComboBox<Any?> ?: return@onEdt emptyList()
        (0 until combo.itemCount).map { index ->
            val shown = combo.renderer.getListCellRendererComponent(JList(), combo.getItemAt(index), index, false, false)
            (shown as? JLabel)?.text ?: shown.toString()
        }
    }

    /** The text of each row of a table, cells joined by " | ". */
    fun rows(tableName: String): List<String> = onEdt {
        (findOrNull(tableName) as? JTable)?.let { table ->
            (0 until table.rowCount).map { row -> (0 until table.columnCount).joinToString(" | ") { table.getValueAt(row, it).toString() } }
        }.orEmpty()
    }

    /** Clicks the cell of the first row that contains [rowText], as the mouse does ([atX] from the cell's left edge, else its centre). */
    fun clickCell(tableName: String, rowText: String, column: Int = 0, clicks: Int = 1, atX: Int? = null) = onEdt {
        val table = find<JTable>(tableName)
        // Matches against the text rows() builds, so rowText may span cells joined by " | ".
        val row = rows(tableName).indexOfFirst { rowText in it }.also { check(it >= 0) { "no row $rowText" } }
        val cell = table.getCellRect(row, column, false)
        for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
            // Pressed, released, then clicked, in the same order as a real click; clicks sets the
            // count for double-clicks.
            table.dispatchEvent(
                MouseEvent(table, id, System.currentTimeMillis(), 0, atX?.let { cell.x + it } ?: cell.centerX.toInt(), cell.centerY.toInt(), clicks, false, MouseEvent.BUTTON1),
            )
        }
    }

    /** Opens orgs [source] → [target], selects [components] of [type] and compares. */
    fun compare(source: String, target: String, type: String, vararg components: String) {
        choose("sourceOrgCombo", source)
        choose("targetOrgCombo", target)
        choose("metadataTypeCombo", type)
        for (component in components) {
            // A component may appear only after loading, so each one is waited for before its row
            // is clicked.
            waitUntil("$component listed") { rows("sourceObjectTable").any { component in it } }
            clickCell("sourceObjectTable", component)
        }
        click("compareFieldsButton")
        // Review counts as ready only when the difference table shows and has at least one row.
        waitUntil("Review") { findOrNull("differenceTable") != null && rows("differenceTable").isNotEmpty() }
    }

    /** Every showing component with this name, in every window. */
    fun findAll(name: String): List<Component> = onEdt { showing().filter { it.name == name } }

    private fun showing(): List<Component> {
        // Children of a container that is not showing are never visited.
        fun walk(c: Component): List<Component> = if (!c.isShowing) emptyList() else listOf(c) + (c as? Container)?.components.orEmpty().flatMap(::walk)
        return Window.getWindows().flatMap(::walk)
    }

    /** The text of a showing label, text component or button; "" when none shows. */
    fun text(name: String): String = onEdt {
        when (val c = findOrNull(name)) { is JLabel -> c.text; is JTextComponent -> c.text; is AbstractButton -> c.text; else -> null }.orEmpty()
    }

    fun enabled(name: String): Boolean = onEdt { findOrNull(name)?.isEnabled == true }

    /** Clicks the showing menu item with this text (popup menus carry no names). */
    fun clickMenuItem(text: String) {
        // The lambda searches again on each call, so the item clicked is the one found after
        // waiting.
        val item = { showing().firstOrNull { it is JMenuItem && it.text == text } as JMenuItem? }
        waitUntil("menu item $text") { item() != null }
        onEdt { item()!!.doClick() }
    }

    /** Opens the row menu of the first row that contains [rowText], as a right click does, and clicks [action]. */
    fun rowAction(tableName: String, rowText: String, action: String) {
        onEdt {
            val table = find<JTable>(tableName)
            val cell = table.getCellRect(rows(tableName).indexOfFirst { rowText in it }.also { check(it >= 0) { "no row $rowText" } }, 2, false)
            // A right press on column 2 with popupTrigger set is what opens the row menu.
            table.dispatchEvent(MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.centerX.toInt(), cell.centerY.toInt(), 1, true, MouseEvent.BUTTON3))
        }
        clickMenuItem(action)
    }

    /** The settings page as the IDE opens it (createComponent, reset), in a window of its own. */
    fun openSettings(): CaltanixConfigurable = onEdt {
        CaltanixConfigurable().also { page ->
            JFrame("Settings").apply { name = "settingsWindow"; contentPane.add(page.createComponent()); pack(); isVisible = true }
            // reset runs after the component is created and shown, the same order the IDE uses.
            page.reset()
        }
    }

    /** OK on the settings page: applies it when modified, then disposeUIResources and closes its window. */
    fun okSettings(page: CaltanixConfigurable) = onEdt {
        // Applies only when modified, as the IDE's OK does.
        if (page.isModified) page.apply()
        page.disposeUIResources()
        Window.getWindows().filter { it.name == "settingsWindow" }.forEach { it.dispose() }
    }

    override fun close() {
        onEdt {
            // All windows are disposed before the project, and both happen on the EDT.
            Window.getWindows().forEach { it.dispose() }
            Disposer.dispose(project)
        }
    }

    companion object {
        /**
         * Lazy, so the server path property is set and services are registered only once per test
         * JVM.
         */
        val descriptor: PluginDescriptor by lazy {
            System.setProperty("sf.core.server.path", coreLauncher().toString())
            PluginDescriptor.load().also { it.registerServices() }
        }

        fun <T> onEdt(action: () -> T): T {
            // Runs inline when already on the EDT, because invokeAndWait would throw there.
            if (SwingUtilities.isEventDispatchThread()) return action()
            var result: Result<T>? = null
            // Captures the exception and rethrows it on the calling thread, unwrapped rather than
            // lost on the EDT.
            SwingUtilities.invokeAndWait { result = runCatching(action) }
            return result!!.getOrThrow()
        }
    }
}
