/*
 * Drives the tool window through ToolWindowFixture to check two things. First, Compare stops to
 * confirm when a selected component belongs to a metadata category that is no longer enabled.
 * Second, clicking a record id among the target-health findings sends the record's address to the
 * browser, which is seen here on standard error. Both tests enable RevenueCloud so that record
 * types such as Product are listed. close resets the dialog hook and the category list to Core, so
 * each test starts from the default.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import io.caltanix.intellij.ToolWindowFixture
import io.caltanix.intellij.ToolWindowFixture.Companion.onEdt
import io.caltanix.intellij.settings.CaltanixLogLocation
import io.caltanix.intellij.settings.CaltanixSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The two parts that CaltanixPanel's screens are handed: the hidden-selection warning and the record links. */
class ScreenLinksTest {
    private val ui = ToolWindowFixture()

    @AfterEach
    fun close() {
        // The hook is set through a static call on TestDialogManager and outlives this instance,
        // so it is cleared here. Otherwise a leftover answer would reply to the next test's
        // confirmations.
        TestDialogManager.setTestDialog(null)
        setCategories("Core")
        ui.close()
    }

    /**
     * Changes the list on the event dispatch thread, then calls notifySettingsChanged so the
     * change is announced to the open panel instead of waiting for a reopen.
     */
    private fun setCategories(vararg ids: String) = onEdt {
        CaltanixSettings.getInstance().enabledMetadataCategories = ids.toMutableList()
        CaltanixLogLocation.getInstance().notifySettingsChanged()
    }

    @Test
    fun `compare asks before comparing selections that the category filter hides`() {
        setCategories("Core", "RevenueCloud")
        ui.choose("sourceOrgCombo", "dev")
        ui.choose("targetOrgCombo", "uat")
        ui.choose("metadataTypeCombo", "Product")
        ui.waitUntil("products") { ui.rows("sourceObjectTable").any { "PRD-GIZMO" in it } }
        ui.clickCell("sourceObjectTable", "PRD-GIZMO")
        ui.choose("metadataTypeCombo", "Custom Field")
        ui.waitUntil("fields") { ui.rows("sourceObjectTable").any { "Account.Rating__c" in it } }
        ui.clickCell("sourceObjectTable", "Account.Rating__c")
        // Disabling RevenueCloud after both picks leaves the Product pick hidden by the filter
        // while Account.Rating__c stays visible. This is the state that Compare must question.
        setCategories("Core")

        val asked = mutableListOf<String>()
        // The dialog keeps each message and answers No. So the first click must ask exactly once,
        // name Product, and leave the panel on Selection with no difference table.
        TestDialogManager.setTestDialog(TestDialog { message -> asked += message; Messages.NO })
        ui.click("compareFieldsButton")
        assertEquals(1, asked.size)
        assertTrue("Product" in asked.single(), asked.single())
        assertTrue(ui.findOrNull("differenceTable") == null, "No keeps the Selection screen")

        TestDialogManager.setTestDialog(TestDialog { Messages.YES })
        ui.click("compareFieldsButton")
        ui.waitUntil("Review") { ui.rows("differenceTable").isNotEmpty() }
    }

    @Test
    fun `a finding's record id opens the record in the browser`() {
        setCategories("Core", "RevenueCloud")
        ui.compare("dev", "uat", "Product", "PRD-GADGET")
        ui.clickCell("differenceTable", "PRD-GADGET")
        ui.click("reviewBestEffortButton")
        ui.waitUntil("findings") { ui.rows("targetHealthTable").isNotEmpty() }

        // The browser launch is observed through standard error. It is swapped for a buffer only
        // around the click and restored in finally even if the click throws.
        val printed = ByteArrayOutputStream()
        val stderr = System.err
        System.setErr(PrintStream(printed, true))
        try {
            // Clicks 8 pixels into column 4 of the PRD-WIDGET finding, the cell that holds the
            // record id.
            ui.clickCell("targetHealthTable", "PRD-WIDGET", column = 4, atX = 8)
        } finally {
            System.setErr(stderr)
        }
        assertTrue("https://caltanix--uat.sandbox.my.salesforce.com/01t5j0000UAT" in printed.toString(), printed.toString())
    }
}
