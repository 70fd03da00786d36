/*
 * Pairs an object API name with a field API name to identify one field.
 */
package io.caltanix.intellij.ui.model

/**
 * Equality and hashing compare both names, so keys match by value.
 */
data class FieldKey(val objectApiName: String, val fieldApiName: String)
