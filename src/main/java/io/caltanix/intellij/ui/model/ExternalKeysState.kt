package io.caltanix.intellij.ui.model

/** External-key availability state. */
enum class ExternalKeysState { CHECKING, PRESENT, MISSING, UNAVAILABLE }
