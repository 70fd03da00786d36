package io.caltanix.intellij.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CopyOnWriteArrayList

/** The core's current log file, and the listeners told of a changed log level or of changed settings. */
class CaltanixLogLocation {
    @Volatile
    var path: String? = null

    private val levelListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val settingsListeners = CopyOnWriteArrayList<() -> Unit>()

    fun registerLevelListener(listener: (String) -> Unit): Disposable = levelListeners.register(listener)

    fun notifyLevelChanged(wireId: String) {
        levelListeners.forEach { it(wireId) }
    }

    fun registerSettingsListener(listener: () -> Unit): Disposable = settingsListeners.register(listener)

    fun notifySettingsChanged() {
        settingsListeners.forEach { it() }
    }

    companion object {
        fun getInstance(): CaltanixLogLocation =
            ApplicationManager.getApplication().getService(CaltanixLogLocation::class.java)
    }
}

/** Adds [listener]; disposing the result removes it. */
internal fun <L> MutableCollection<L>.register(listener: L): Disposable {
    add(listener)
    return Disposable { remove(listener) }
}
