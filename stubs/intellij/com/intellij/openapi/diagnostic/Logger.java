// Stand-in for the IntelliJ Platform: Logger writing lines to stderr.
package com.intellij.openapi.diagnostic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Logger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
    private final String category;

    private Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger(cls.getName());
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    private void log(String level, String message, Throwable t) {
        StringBuilder line = new StringBuilder()
                .append(LocalDateTime.now().format(TIME)).append(' ')
                .append(level).append(" - ").append(category).append(" - ").append(message);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        // No log file is kept, unlike IntelliJ, which also records these lines in idea.log.
        System.err.println(line);
    }
}
