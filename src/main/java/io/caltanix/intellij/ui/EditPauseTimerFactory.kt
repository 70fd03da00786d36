/*
 * Builds an EditPauseTimer from a delay in milliseconds and an action.
 */
package io.caltanix.intellij.ui

interface EditPauseTimerFactory {
    fun create(delayMillis: Int, action: () -> Unit): EditPauseTimer
}
