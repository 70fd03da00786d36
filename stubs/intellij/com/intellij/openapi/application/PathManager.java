// Stand-in for the IntelliJ Platform: PathManager with a home folder and the system, config and plugins folders.
package com.intellij.openapi.application;

import org.jetbrains.annotations.Nullable;

import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;

public final class PathManager {
    private PathManager() {
    }

    /** The IDE home: property idea.home.path, else <user.home>/.caltanix-ide. */
    public static String getHomePath() {
        String home = System.getProperty("idea.home.path");
        if (home != null && !home.isBlank()) return home;
        // The IntelliJ Platform instead finds the home from where its own classes were loaded, not
        // from user.home.
        return Path.of(System.getProperty("user.home"), ".caltanix-ide").toString();
    }

    public static String getSystemPath() {
        return pathOf("idea.system.path", "system");
    }

    public static String getConfigPath() {
        return pathOf("idea.config.path", "config");
    }

    public static String getPluginsPath() {
        return pathOf("idea.plugins.path", "plugins");
    }

    /** The jar or classes folder the class was loaded from, or null. */
    public static @Nullable String getJarPathForClass(Class<?> cls) {
        try {
            CodeSource source = cls.getProtectionDomain().getCodeSource();
            if (source == null) return null;
            URL location = source.getLocation();
            if (location == null) return null;
            return Path.of(location.toURI()).toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String pathOf(String property, String child) {
        String value = System.getProperty(property);
        if (value != null && !value.isBlank()) return value;
        return Path.of(getHomePath(), child).toString();
    }
}
