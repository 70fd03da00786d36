/*
 * Turns a metadata type identifier into a localized display label by looking up a fixed
 * resource-bundle key for each of thirteen known names. Any other identifier is returned
 * unchanged, so callers always get a string.
 */
package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.CaltanixBundle

/**
 * Matching is exact and case-sensitive, so "apexclass" or a padded name reaches the else branch.
 */
fun metadataTypeLabel(metadataType: String): String =
    when (metadataType) {
        "LightningComponentBundle" -> CaltanixBundle.message("review.type.lightningComponentBundle")
        "AuraDefinitionBundle" -> CaltanixBundle.message("review.type.auraDefinitionBundle")
        "ApexClass" -> CaltanixBundle.message("review.type.apexClass")
        "Layout" -> CaltanixBundle.message("review.type.layout")
        "ApexTrigger" -> CaltanixBundle.message("review.type.apexTrigger")
        "PlatformEvent" -> CaltanixBundle.message("review.type.platformEvent")
        "CustomField" -> CaltanixBundle.message("review.type.customField")
        "ApexPage" -> CaltanixBundle.message("review.type.apexPage")
        "ConstraintModel" -> CaltanixBundle.message("review.type.constraintModel")
        "ProductBundle" -> CaltanixBundle.message("review.type.productBundle")
        "CustomObject" -> CaltanixBundle.message("review.type.customObject")
        "Flow" -> CaltanixBundle.message("review.type.flow")
        "CustomMetadataType" -> CaltanixBundle.message("review.type.customMetadataType")
        else -> metadataType
    }
