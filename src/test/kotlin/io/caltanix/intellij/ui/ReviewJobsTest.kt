/*
 * Drives the Review Differences screen after a dev to uat comparison: the rows and their filters,
 * dependency selection, the diff window, source edits in the diff and their revert, and Back. Each
 * test gets a new fixture, and settings are reset afterwards so that source editing turned on by
 * one test stays off for the rest.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ToolWindowFixture
import io.caltanix.intellij.ToolWindowFixture.Companion.onEdt
import io.caltanix.intellij.settings.CaltanixSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.io.path.readText

class ReviewJobsTest {
    /**
     * A new fixture per test, because JUnit creates one instance per test method by default.
     */
    private val ui = ToolWindowFixture()

    @AfterEach
    fun close() {
        CaltanixSettings.getInstance().loadState(CaltanixSettings.SettingsState())
        ui.close()
    }

    /**
     * Rating__c differs, Amount__c is new in dev, and Legacy_Code__c is the same in both orgs, so
     * it shows only under the No change filter.
     */
    private fun compareFields() =
        ui.compare("dev", "uat", "Custom Field", "Account.Rating__c", "Invoice__c.Amount__c", "Account.Legacy_Code__c")

    /** Select | Type | Component | Change of each row. */
    private fun rows() = ui.rows("differenceTable").map { it.split(" | ").take(4).joinToString(" | ") }

    @Test
    fun `the review lists the differences and filters them`() {
        compareFields()
        // Invoice__c appears without being chosen, as the object Amount__c needs; Legacy_Code__c
        // is hidden under the default change filter.
        assertEquals(
            listOf("false | Custom Field | Account.Rating__c | Update", "false | Custom Field | Invoice__c.Amount__c | Add", "false | Custom Object | Invoice__c | Add"),
            rows(),
        )
        ui.click("changeFilterButton")
        // Adds the No change kind through the filter popup, whose items are found by their text.
        ui.clickMenuItem("No change")
        assertTrue("false | Custom Field | Account.Legacy_Code__c | No change" in rows())
        // The text is set on the EDT, and the wait below covers the filter reacting after the
        // change.
        onEdt { ui.find<JTextField>("componentFilterField").text = "Rating" }
        ui.waitUntil("filtered") { rows() == listOf("false | Custom Field | Account.Rating__c | Update") }
    }

    @Test
    fun `selecting a row selects what it depends on`() {
        compareFields()
        // With no row selected, Deploy stays disabled.
        assertFalse(ui.enabled("reviewDeployButton"))
        ui.clickCell("differenceTable", "| Invoice__c.Amount__c |")
        val invoice = ui.rows("differenceTable").single { "| Invoice__c |" in it }
        assertTrue(invoice.startsWith("true |") && "Added as a dependency of Custom Field Invoice__c.Amount__c" in invoice, invoice)
        assertTrue(ui.enabled("reviewDeployButton"))
        // A second click unticks Amount__c and the Invoice__c it pulled in, leaving no row
        // selected.
        ui.clickCell("differenceTable", "| Invoice__c.Amount__c |")
        assertTrue(rows().none { it.startsWith("true") })
    }

    @Test
    fun `a row's diff shows both orgs' texts`() {
        ui.compare("dev", "uat", "Custom Field", "Account.Rating__c")
        // Column 2 is the Component column; a double click opens the diff.
        ui.clickCell("differenceTable", "Account.Rating__c", 2, clicks = 2)
        ui.waitUntil("diff") { ui.findOrNull("diffWindow") != null }
        for ((side, org) in listOf(0 to "dev", 1 to "uat")) {
            assertEquals(ui.org(org).resolve("CustomField/Account.Rating__c.field-meta.xml").readText(), ui.text("diffContent$side"))
        }
        // The dev side is not editable while source editing is off, which is the default.
        assertFalse(ui.find<JTextArea>("diffContent0").isEditable)
    }

    @Test
    fun `the source edited in the diff is kept, and the edit reverted`() {
        // Turns on source editing through the settings page, the way a user would; close restores
        // the default.
        val page = ui.openSettings()
        ui.click("allowSourceEditingCheckBox")
        ui.okSettings(page)
        ui.compare("dev", "uat", "Apex Class", "AccountService")
        ui.clickCell("differenceTable", "| AccountService |", 2, clicks = 2)
        // Looks for the one editable area among all the areas named diffContent0, since more than
        // one can be showing.
        val source = { ui.findAll("diffContent0").singleOrNull { (it as JTextArea).isEditable } as JTextArea? }
        ui.waitUntil("editable source") { source() != null }
        val retrieved = ui.org("dev").resolve("ApexClass/AccountService.cls").readText()
        assertEquals(retrieved, source()!!.text)
        onEdt { source()!!.insert("// edited\n", 0) }
        val row = { ui.rows("differenceTable").single { "| AccountService |" in it } }
        // An edit marks the row with a trailing "· Edited".
        ui.waitUntil("edited") { row().endsWith(" · Edited") }
        // Revert Edit is chosen from the row's right-click menu, which should restore the
        // retrieved text and clear the mark.
        ui.rowAction("differenceTable", "| AccountService |", "Revert Edit")
        ui.waitUntil("reverted") { source()!!.text == retrieved && "Edited" !in row() }
    }

    @Test
    fun `back returns to the selection, kept`() {
        ui.compare("dev", "uat", "Custom Field", "Account.Rating__c")
        ui.click("backButton")
        ui.waitUntil("selection") { ui.enabled("compareFieldsButton") }
        // The kept manifest still counts one Custom Field, and its row is still ticked.
        assertEquals("Custom Field (1)", ui.text("manifestSummaryLabel"))
        assertTrue(ui.rows("sourceObjectTable").single { it.startsWith("true") }.endsWith("Account.Rating__c"))
    }
}
