/*
 * Pins down how MetadataTypeGrouping filters type options by enabled category and reports
 * selections the filter hides. An empty enabled set stands for Core. A set that matches no type
 * falls back to every type, and then nothing counts as hidden.
 */
package io.caltanix.intellij.ui.model

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

class MetadataTypeGroupingTest {
    private val field = MetadataTypeOption("CustomField", "Custom Field", "Core")
    private val product = MetadataTypeOption("Product2", "Product", "RevenueCloud")
    private val apex = MetadataTypeOption("ApexClass", "Apex Class", "Core")
    private val quote = MetadataTypeOption("Quote", "Quote", "RevenueCloud")
    /**
     * The two Core and two RevenueCloud options alternate, so a filtered result shows whether the
     * input order is kept.
     */
    private val types = listOf(field, product, apex, quote)

    @Nested
    inner class VisibleOptions {
        @Test
        fun `only types of the enabled categories show, in their given order`() =
            assertEquals(listOf(product, quote), MetadataTypeGrouping.visibleOptions(types, setOf("RevenueCloud")))

        @Test
        fun `an empty enabled set means the Core category`() =
            assertEquals(listOf(field, apex), MetadataTypeGrouping.visibleOptions(types, emptySet()))

        @Test
        fun `a filter that matches nothing shows every type`() =
            assertEquals(types, MetadataTypeGrouping.visibleOptions(types, setOf("Industries")))
    }

    @Nested
    inner class HiddenSelections {
        @Test
        fun `hidden types that still hold selections are reported with their counts`() {
            // With an empty enabled set only Core shows, so Product2 and Quote are hidden. Only
            // Product2 is reported, with its 2 selections: Quote holds none, and CustomField is
            // visible.
            val manifest = mapOf(
                "CustomField" to setOf("Account.Foo__c"), // visible
                "Product2" to setOf("A", "B"),            // hidden, selected
                "Quote" to emptySet(),                    // hidden, nothing selected
            )
            assertEquals(
                listOf(HiddenTypeSelection(product, 2)),
                MetadataTypeGrouping.hiddenSelections(types, emptySet(), manifest),
            )
        }

        @Test
        fun `nothing is hidden when the filter falls back to every type`() {
            // Both entries hold selections, but the Industries filter matches nothing, so every
            // type stays visible and the report is empty.
            val manifest = mapOf("Product2" to setOf("A"), "CustomField" to setOf("B"))
            assertEquals(emptyList<HiddenTypeSelection>(), MetadataTypeGrouping.hiddenSelections(types, setOf("Industries"), manifest))
        }
    }
}
