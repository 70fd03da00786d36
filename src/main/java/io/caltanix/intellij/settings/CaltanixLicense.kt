package io.caltanix.intellij.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import io.caltanix.intellij.ui.model.LicenseInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The license posture the core last reported and the last key request that failed.
 * Key listeners carry a key entered in Settings to the core; change listeners run on the EDT.
 */
class CaltanixLicense {
    @Volatile
    var info: LicenseInfo? = null
        private set

    @Volatile
    var lastRequestFailure: String? = null
        private set

    private val keyListeners = CopyOnWriteArrayList<(String?) -> Unit>()
    private val changeListeners = CopyOnWriteArrayList<() -> Unit>()

    /** Sends [key] (null clears it) to every open core. */
    fun applyKey(key: String?) {
        keyListeners.forEach { it(key) }
    }

    fun publish(info: LicenseInfo?) {
        this.info = info
        lastRequestFailure = null
        fireChanged()
    }

    fun reportRequestFailure(reason: String) {
        lastRequestFailure = reason
        fireChanged()
    }

    fun registerKeyListener(listener: (String?) -> Unit): Disposable = keyListeners.register(listener)

    fun registerChangeListener(listener: () -> Unit): Disposable = changeListeners.register(listener)

    private fun fireChanged() {
        ApplicationManager.getApplication().invokeLater { changeListeners.forEach { it() } }
    }

    companion object {
        fun getInstance(): CaltanixLicense =
            ApplicationManager.getApplication().getService(CaltanixLicense::class.java)
    }
}
