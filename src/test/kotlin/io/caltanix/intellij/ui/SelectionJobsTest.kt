/*
 * Covers the Selection screen's basic jobs through the fixture. These are listing orgs, listing a
 * source's components per metadata type, keeping the selection per type, enabling Compare,
 * cancelling a compare, and recovering after the background core process dies. The data comes from
 * the fixture's stub orgs dev, prod and uat. The waits rely on their component counts: five custom
 * fields and four Apex classes in dev, and two fields in uat.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ToolWindowFixture
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SelectionJobsTest {
    private val ui = ToolWindowFixture()

    @AfterEach
    fun close() = ui.close()

    /** The API names the object table lists. */
    private fun names() = ui.rows("sourceObjectTable").map { it.substringAfterLast(" | ") }

    private fun chooseOrgs() {
        ui.choose("sourceOrgCombo", "dev")
        ui.choose("targetOrgCombo", "uat")
        // Waiting for five names and for an enabled selectAllObjectsButton makes sure the table is
        // loaded and usable before a test clicks in it.
        ui.waitUntil("dev's fields") { names().size == 5 && ui.enabled("selectAllObjectsButton") }
    }

    @Test
    fun `opening the tool window lists the orgs`() {
        ui.waitUntil("progress") { ui.text("selectionProgressStatusLine").isNotEmpty() }
        ui.waitUntil("orgs") { ui.items("sourceOrgCombo") == listOf("dev", "prod", "uat") }
    }

    @Test
    fun `refresh lists an org added since`() {
        ui.waitUntil("orgs") { ui.items("targetOrgCombo").isNotEmpty() }
        // Copying uat's folder creates an org qa on disk. The refresh then lists it in name order
        // between prod and uat.
        ui.org("uat").toFile().copyRecursively(ui.org("qa").toFile())
        ui.click("refreshOrgsButton")
        ui.waitUntil("qa") { ui.items("targetOrgCombo") == listOf("dev", "prod", "qa", "uat") }
    }

    @Test
    fun `choosing the orgs lists the source's components`() {
        chooseOrgs()
        ui.choose("sourceOrgCombo", "uat")
        ui.waitUntil("uat's fields") { names() == listOf("Account.Legacy_Code__c", "Account.Rating__c") }
    }

    @Test
    fun `switching the type lists its components and keeps the selection per type`() {
        chooseOrgs()
        ui.clickCell("sourceObjectTable", "Account.Rating__c")
        // The summary counts the selected components per type, and the Custom Field count stays
        // when the type changes.
        assertEquals("Custom Field (1)", ui.text("manifestSummaryLabel"))
        ui.choose("metadataTypeCombo", "Apex Class")
        ui.waitUntil("classes") { names() == listOf("AccountService", "AccountServiceTest", "InvoiceCalculator", "StringUtils") }
        ui.clickCell("sourceObjectTable", "StringUtils")
        assertEquals("Custom Field (1) · Apex Class (1)", ui.text("manifestSummaryLabel"))
    }

    @Test
    fun `select all, then clear all of every type, and compare needs a selection`() {
        chooseOrgs()
        assertFalse(ui.enabled("compareFieldsButton"))
        ui.click("selectAllObjectsButton")
        // Select all affects only the listed type, here all five of dev's fields.
        assertEquals("Custom Field (5)", ui.text("manifestSummaryLabel"))
        ui.choose("metadataTypeCombo", "Apex Class")
        ui.waitUntil("classes") { names().size == 4 && ui.enabled("clearObjectsButton") }
        ui.click("clearObjectsButton")
        ui.waitUntil("cleared") { ui.text("manifestSummaryLabel").isEmpty() && !ui.enabled("compareFieldsButton") }
    }

    @Test
    fun `compare shows the differences`() {
        ui.compare("dev", "uat", "Custom Field", "Account.Rating__c")
        assertEquals(1, ui.rows("differenceTable").size)
    }

    @Test
    fun `cancel stops a running compare`() {
        chooseOrgs()
        ui.click("selectAllObjectsButton")
        ui.click("compareFieldsButton")
        // Cancel is clicked straight after Compare, while the compare is still running.
        ui.click("selectionCancelButton")
        ui.waitUntil("selection again") { ui.enabled("compareFieldsButton") }
        // The pause gives a compare that did not stop time to open Review, so the null check below
        // would catch it.
        Thread.sleep(1_000)
        assertNull(ui.findOrNull("differenceTable"))
        // The selection made before Compare survives the cancel.
        assertEquals("Custom Field (5)", ui.text("manifestSummaryLabel"))
    }

    @Test
    fun `a core that exits shows the error, and retry starts it again`() {
        ui.waitUntil("orgs") { ui.items("sourceOrgCombo").isNotEmpty() }
        // Forcibly ends every descendant process of the test JVM, which includes the core process
        // the panel talks to.
        ProcessHandle.current().descendants().forEach { it.destroyForcibly() }
        ui.waitUntil("error") { ui.text("errorMessageLabel") == "The Salesforce core process terminated." }
        assertEquals("Error", ui.text("screenTitleLabel"))
        ui.click("errorDetailsToggleButton")
        assertFalse(ui.text("errorDetailsArea").isBlank())
        ui.click("errorRetryButton")
        ui.waitUntil("orgs again") { ui.items("sourceOrgCombo") == listOf("dev", "prod", "uat") }
    }
}
