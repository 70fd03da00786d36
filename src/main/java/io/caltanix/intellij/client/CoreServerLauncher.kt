package io.caltanix.intellij.client

import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolves and launches the bundled `sf-core-server` binary.
 *
 * Binaries follow the `sf-core-server-<target>` naming scheme. At runtime the
 * macOS, Windows x64/ARM64 and Linux x64 targets resolve to one concrete file:
 *
 * - `sf-core-server-aarch64-apple-darwin`
 * - `sf-core-server-x86_64-apple-darwin`
 * - `sf-core-server-x86_64-pc-windows-msvc.exe` for both Windows x64 and ARM64
 * - `sf-core-server-x86_64-unknown-linux-musl`
 *
 * A non-blank `sf.core.server.path` system property overrides the bundled file.
 */
class CoreServerLauncher(
    private val binDirectory: Path,
    private val osName: String = System.getProperty("os.name") ?: "",
    private val osArch: String = System.getProperty("os.arch") ?: "",
    private val overridePath: String? = System.getProperty(OVERRIDE_PROPERTY),
) {

    private val stderrTail = AtomicReference("")

    /** The most recent sanitized/bounded stderr excerpt captured from one launch. */
    fun stderrTail(): String = stderrTail.get()

    /** Resolves the core binary to launch, failing fast when it is missing or misconfigured. */
    fun resolveBinary(): Path {
        val override = overridePath?.takeIf { it.isNotBlank() }
        if (override != null) {
            val configured = Path.of(override)
            if (!Files.isRegularFile(configured)) {
                throw MissingCoreBinaryException("Configured core binary $OVERRIDE_PROPERTY does not exist: $configured")
            }
            return configured
        }

        val target = targetTriple()
            ?: throw UnsupportedCorePlatformException(
                "The bundled Salesforce core supports macOS arm64, macOS x64, " +
                    "Windows x64 and Linux x64 only (os.name=$osName, os.arch=$osArch).",
            )

        val binary = binDirectory.resolve(binaryFileName(target))
        if (!Files.isRegularFile(binary)) {
            throw MissingCoreBinaryException("The bundled core binary was not found: $binary")
        }
        return binary
    }

    /** Resolves and makes sure the binary carries the execute bit. */
    fun prepareBinary(): Path {
        val binary = resolveBinary()
        ensureExecutable(binary)
        return binary
    }

    /**
     * Resolves, prepares, and starts `sf-core-server`, returning the raw process.
     *
     * stderr is drained continuously on a daemon thread.
     */
    fun launch(): Process {
        stderrTail.set("")
        val binary = prepareBinary()
        val process = ProcessBuilder(listOf(binary.toString()))
            .redirectErrorStream(false)
            .start()
        drainStderr(process)
        return process
    }

    /** Maps `os.name`/`os.arch` onto the bundled target triple, or `null` when unsupported. */
    private fun targetTriple(): String? {
        val os = osName.lowercase()
        val arch = osArch.lowercase()
        return when {
            os.contains("mac") -> when (arch) {
                "aarch64", "arm64" -> "aarch64-apple-darwin"
                "x86_64", "amd64" -> "x86_64-apple-darwin"
                else -> null
            }
            os.contains("win") -> when (arch) {
                "aarch64", "x86_64", "x64", "amd64", "arm64" -> WINDOWS_X64_TARGET
                else -> null
            }
            os.contains("nux") -> if (arch == "x86_64" || arch == "amd64") LINUX_X64_TARGET else null
            else -> null
        }
    }

    private fun binaryFileName(target: String): String = buildString {
        append("sf-core-server-")
        append(target)
        if (target == WINDOWS_X64_TARGET) {
            append(".exe")
        }
    }

    /** Adds the execute bit using POSIX permissions, or the `File` API when POSIX is unsupported. */
    private fun ensureExecutable(binary: Path) {
        try {
            val permissions = Files.getPosixFilePermissions(binary).toMutableSet()
            val changed = permissions.add(PosixFilePermission.OWNER_EXECUTE) or
                permissions.add(PosixFilePermission.GROUP_EXECUTE) or
                permissions.add(PosixFilePermission.OTHERS_EXECUTE)
            if (changed) {
                Files.setPosixFilePermissions(binary, permissions)
            }
        } catch (_: UnsupportedOperationException) {
            binary.toFile().setExecutable(true, false)
        }
    }

    /** Streams the process stderr to the IDE log, keeping only a sanitized, bounded tail. */
    private fun drainStderr(process: Process) {
        val drainer = Thread(
            {
                BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8), 8 * 1024)
                    .useLines { lines -> lines.forEach { line ->
                        val sanitized = DiagnosticSanitizer.sanitize(line)
                        LOG.warn("sf-core-server: $sanitized")
                        appendTail(sanitized)
                    } }
            },
            "sf-core-server-stderr",
        )
        drainer.isDaemon = true
        drainer.start()
    }

    private fun appendTail(sanitizedLine: String) {
        stderrTail.updateAndGet { current ->
            val combined = if (current.isEmpty()) sanitizedLine else "$current\n$sanitizedLine"
            if (combined.length <= STDERR_TAIL_LIMIT) combined
            else combined.substring(combined.length - STDERR_TAIL_LIMIT)
        }
    }

    private companion object {
        const val WINDOWS_X64_TARGET = "x86_64-pc-windows-msvc"
        const val LINUX_X64_TARGET = "x86_64-unknown-linux-musl"

        /** System property that overrides the bundled binary path. */
        const val OVERRIDE_PROPERTY = "sf.core.server.path"
        const val STDERR_TAIL_LIMIT = 4096

        val LOG = Logger.getInstance(CoreServerLauncher::class.java)
    }
}
