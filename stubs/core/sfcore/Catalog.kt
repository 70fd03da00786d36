// Part of the stand-in for sf-core-server: the metadata types it knows, with their labels, categories and file layout.
package sfcore

/** How a type's components are held in an org folder. */
enum class Storage {
    /** `<folder>/<name>.<suffix>` body plus `<name>.<suffix>-meta.xml` (Apex). */
    CODE,

    /** `<folder>/<name>.<suffix>-meta.xml` only. */
    XML,

    /** `records/<Object>/<id>.json`, one record per file, matched across orgs by [MetadataType.keyField]. */
    RECORDS,
}

data class Category(val id: String, val label: String, val records: Boolean)

data class MetadataType(
    val id: String,
    val label: String,
    val category: String,
    val storage: Storage,
    /** File suffix for CODE / XML types ("cls", "field", …). */
    val suffix: String = "",
    /** Whether profiles and permission sets grant access to it (field, object, class permissions). */
    val permissionSubject: Boolean = false,
    /** External key field of a record type; records lacking it are listed by their Id. */
    val keyField: String = "ExternalKey__c",
) {
    val folder: String get() = if (storage == Storage.RECORDS) "records/$id" else id
    val isCode: Boolean get() = storage == Storage.CODE
}

object Catalog {
    const val CORE = "Core"
    const val REVENUE_CLOUD = "RevenueCloud"

    val categories = listOf(
        Category(CORE, "Core", records = false),
        Category(REVENUE_CLOUD, "Revenue Cloud", records = true),
    )

    val types = listOf(
        MetadataType("CustomObject", "Custom Object", CORE, Storage.XML, "object", permissionSubject = true),
        MetadataType("CustomField", "Custom Field", CORE, Storage.XML, "field", permissionSubject = true),
        MetadataType("Layout", "Page Layout", CORE, Storage.XML, "layout"),
        MetadataType("ApexClass", "Apex Class", CORE, Storage.CODE, "cls", permissionSubject = true),
        MetadataType("ApexTrigger", "Apex Trigger", CORE, Storage.CODE, "trigger"),
        MetadataType("Profile", "Profile", CORE, Storage.XML, "profile"),
        MetadataType("PermissionSet", "Permission Set", CORE, Storage.XML, "permissionset"),
        MetadataType("ProductCatalog", "Product Catalog", REVENUE_CLOUD, Storage.RECORDS),
        MetadataType("ProductCategory", "Product Category", REVENUE_CLOUD, Storage.RECORDS),
        MetadataType("Product2", "Product", REVENUE_CLOUD, Storage.RECORDS),
        MetadataType("Pricebook2", "Price Book", REVENUE_CLOUD, Storage.RECORDS),
    )

    /** The type shown first: a "Core" type, so the plugin's default category filter keeps it. */
    val defaultType: MetadataType = types.first { it.id == "CustomField" }

    fun type(id: String): MetadataType? = types.firstOrNull { it.id == id }

    /** Salesforce's rule for custom objects and fields: standard ones (Account, Name) always exist. */
    fun isCustom(apiName: String): Boolean = apiName.endsWith("__c")
}
