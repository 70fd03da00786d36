// Part of the stand-in for sf-core-server: its log, written to stderr and to its log file.
package sfcore

import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

/** Log levels as the plugin names them (`off`, `standard`, `detailed`). */
enum class LogLevel(val wireId: String) {
    OFF("off"), STANDARD("standard"), DETAILED("detailed");

    companion object {
        /** Also takes `info` (an older default of the plugin) as standard. */
        fun of(wireId: String?): LogLevel? = when (wireId) {
            "info" -> STANDARD
            else -> entries.firstOrNull { it.wireId == wireId }
        }
    }
}

object Log {
    @Volatile var level: LogLevel = LogLevel.STANDARD
    var path: Path? = null
        private set
    private var file: Writer? = null

    /** Starts writing to [path] too (appending); stderr is always written. */
    @Synchronized
    fun openFile(path: Path) {
        Files.createDirectories(path.parent)
        file?.close()
        file = Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        this.path = path
    }

    fun info(message: String) = write(LogLevel.STANDARD, "INFO", message)
    fun warn(message: String) = write(LogLevel.STANDARD, "WARN", message)
    fun error(message: String, failure: Throwable? = null) =
        write(LogLevel.STANDARD, "ERROR", if (failure == null) message else "$message: ${failure.stackTraceToString()}")
    fun detail(message: () -> String) { if (level == LogLevel.DETAILED) write(LogLevel.DETAILED, "DEBUG", message()) }

    @Synchronized
    private fun write(needed: LogLevel, tag: String, message: String) {
        if (level < needed) return
        val line = "${Instant.now()} $tag $message"
        System.err.println(line)
        file?.run {
            write(line)
            write("\n")
            flush()
        }
    }
}
