/*
 * Identifies a component by its metadata type plus its name, and is compared by value.
 */
package io.caltanix.intellij.ui.model

data class ComponentKey(val metadataType: String, val name: String)
