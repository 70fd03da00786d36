/*
 * Checks the settings page while the tool window is open. It tests that each control's value is
 * stored and shown again, and that the FLS mode, categories, best-effort and layout settings reach
 * the panel. It also tests that the log level reaches the core's log file, that the log path can
 * be copied and revealed, and that a refused licence key is reported and can be cleared. Pages are
 * opened with openSettings and confirmed with okSettings. close loads a default SettingsState so
 * that no test inherits another's choices.
 */
package io.caltanix.intellij.ui

import com.intellij.ui.CheckBoxList
import io.caltanix.intellij.ToolWindowFixture
import io.caltanix.intellij.ToolWindowFixture.Companion.onEdt
import io.caltanix.intellij.settings.CaltanixSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JTextField
import kotlin.io.path.readText

/** The settings page, opened as the IDE opens it while the tool window is open. */
class SettingsJobsTest {
    private val ui = ToolWindowFixture()
    /**
     * The core writes its log under the fixture's home, in system/sf-core.
     */
    private val log = ui.home.resolve("system/sf-core/sf-core-server.log")
    /**
     * The three check boxes that the persistence test flips. shown reads them in this order.
     */
    private val boxes = listOf("allowSourceEditingCheckBox", "allowBestEffortOnProductionCheckBox", "retryUnexpectedErrorsAloneCheckBox")

    @AfterEach
    fun close() {
        CaltanixSettings.getInstance().loadState(CaltanixSettings.SettingsState())
        ui.close()
    }

    private fun orgsListed() = ui.waitUntil("orgs") { ui.items("sourceOrgCombo").isNotEmpty() }

    /** What the page's controls show. */
    private fun shown() = onEdt {
        // Builds one flat list of check states, combo selections and per-category check states. A
        // single equals can then compare the whole page before saving and after reopening.
        boxes.map { ui.find<JCheckBox>(it).isSelected } +
            listOf("settingsFlsModeCombo", "settingsLayoutModeCombo", "settingsLogLevelCombo").map { ui.find<JComboBox<*>>(it).selectedItem } +
            ui.find<CheckBoxList<*>>("metadataCategoriesList").let { list -> (0 until list.itemsCount).map(list::isItemSelected) }
    }

    @Test
    fun `each setting is kept`() {
        orgsListed()
        var page = ui.openSettings()
        // Each box is clicked once, which flips it from its default.
        boxes.forEach(ui::click)
        ui.choose("settingsFlsModeCombo", "All (make target access match the source)")
        ui.choose("settingsLayoutModeCombo", "Element by element")
        ui.choose("settingsLogLevelCombo", "Detailed")
        ui.click("selectAllCategoriesButton")
        val chosen = shown()
        // isModified is true while changes are unsaved and false on the reopened page, showing
        // that the saved state matches the controls.
        assertTrue(page.isModified)
        ui.okSettings(page)
        page = ui.openSettings()
        assertEquals(chosen, shown())
        assertFalse(page.isModified)
        ui.okSettings(page)
    }

    @Test
    fun `the FLS mode and the categories reach the open tool window`() {
        ui.compare("dev", "uat", "Custom Field", "Account.Rating__c")
        // The default FLS mode shows as None in Review's summary. Applying Additive updates it
        // there without a new compare.
        assertEquals("FLS: None", ui.text("deploySettingsSummary"))
        val page = ui.openSettings()
        ui.choose("settingsFlsModeCombo", "Additive (add source access to the target)")
        ui.click("selectAllCategoriesButton")
        ui.okSettings(page)
        assertEquals("FLS: Additive", ui.text("deploySettingsSummary"))
        ui.click("backButton")
        // Enabling all categories adds record types such as Product to the type list once the
        // panel is back on Selection.
        ui.waitUntil("record types") { "Product" in ui.items("metadataTypeCombo") }
    }

    @Test
    fun `best effort on production and the layout mode take effect from the next compare`() {
        // With default settings a prod target offers no best-effort button, and the layout is
        // compared as one whole.
        ui.compare("dev", "prod", "Page Layout", "Account-Account Layout")
        val whole = ui.rows("differenceTable")
        assertNull(ui.findOrNull("reviewBestEffortButton"))
        ui.click("backButton")
        val page = ui.openSettings()
        ui.click("allowBestEffortOnProductionCheckBox")
        ui.choose("settingsLayoutModeCombo", "Element by element")
        ui.okSettings(page)
        ui.click("compareFieldsButton")
        ui.waitUntil("best effort") { ui.findOrNull("reviewBestEffortButton") != null }
        // Element by element mode yields different rows for the same layout.
        assertNotEquals(whole, ui.rows("differenceTable"))
    }

    @Test
    fun `the log level reaches the core`() {
        orgsListed()
        val page = ui.openSettings()
        // Chooses a level and applies the page without closing it, so several levels can be tried
        // in turn on one page.
        fun level(shown: String) = ui.choose("settingsLogLevelCombo", shown).also { onEdt { page.apply() } }
        level("Detailed")
        ui.click("refreshOrgsButton")
        // At Detailed the log holds the raw request frames, so the loadOrgs method appears in its
        // JSON form.
        ui.waitUntil("frames") { "\"method\":\"workflow/loadOrgs\"" in log.readText() }
        level("Off")
        ui.click("refreshOrgsButton")
        level("Standard")
        ui.okSettings(page)
        // Waiting for the standard-level line makes sure the last apply reached the core before
        // the requests are counted.
        ui.waitUntil("standard again") { "Log level set to standard" in log.readText() }
        // Three loads were asked for (on opening, then at each level); the one while off left no line.
        assertEquals(2, Regex("Request #\\d+ workflow/loadOrgs").findAll(log.readText()).count())
    }

    @Test
    fun `the log file is revealed and its path copied`() {
        orgsListed()
        val page = ui.openSettings()
        assertEquals(log.toString(), ui.text("logPathLabel"))
        ui.click("copyLogPathButton")
        // Copying puts the path on the system clipboard as plain text.
        assertEquals(log.toString(), Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
        val stderr = System.err
        // Revealing is observed on standard error, which is captured only around the click and
        // restored in finally.
        val revealed = ByteArrayOutputStream().also { System.setErr(PrintStream(it, true)) }
        try {
            ui.click("revealLogButton")
        } finally {
            System.setErr(stderr)
        }
        assertTrue(log.toString() in revealed.toString(), revealed.toString())
        ui.okSettings(page)
    }

    @Test
    fun `a licence key is refused, and removing it clears the refusal`() {
        orgsListed()
        var page = ui.openSettings()
        assertEquals("Free edition", ui.text("licenseStatusLabel"))
        // The key is typed straight into the field and saved with okSettings. The refusal is then
        // awaited on a freshly opened page.
        onEdt { ui.find<JTextField>("licenseKeyField").text = "CALTANIX-0001" }
        ui.okSettings(page)
        page = ui.openSettings()
        ui.waitUntil("refused") { ui.text("licenseStatusLabel") == "License problem: The licence server refused the key." }
        ui.click("clearLicenseButton")
        ui.waitUntil("cleared") { ui.text("licenseStatusLabel") == "Free edition" }
        ui.okSettings(page)
    }
}
