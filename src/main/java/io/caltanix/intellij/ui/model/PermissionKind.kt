/*
 * Six permission categories: field, object, Apex class, Apex page, tab and record type.
 */
package io.caltanix.intellij.ui.model

enum class PermissionKind { FIELD, OBJECT, APEX_CLASS, APEX_PAGE, TAB, RECORD_TYPE }
