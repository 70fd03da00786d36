// Stand-in for the IntelliJ Platform: PropertiesComponent backed by <config>/options/properties.properties.
package com.intellij.ide.util;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class PropertiesComponent {
    private static final Logger LOG = Logger.getInstance(PropertiesComponent.class);
    private static final PropertiesComponent INSTANCE = new PropertiesComponent();

    private Properties properties;
    private Path file;

    private PropertiesComponent() {
    }

    public static PropertiesComponent getInstance() {
        return INSTANCE;
    }

    public synchronized @Nullable String getValue(String name) {
        return loaded().getProperty(name);
    }

    /** Sets (or, for a null value, removes) a value and writes the file. */
    public synchronized void setValue(String name, @Nullable String value) {
        Properties props = loaded();
        if (value == null) props.remove(name); else props.setProperty(name, value);
        try {
            // The whole file is rewritten at once on every change, whereas IntelliJ keeps these
            // values in memory and writes them out together with its other settings.
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(out, null);
            }
        } catch (IOException e) {
            LOG.warn("Cannot write " + file, e);
        }
    }

    private Properties loaded() {
        if (properties == null) {
            properties = new Properties();
            file = Path.of(PathManager.getConfigPath(), "options", "properties.properties");
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    properties.load(in);
                } catch (IOException e) {
                    LOG.warn("Cannot read " + file, e);
                }
            }
        }
        return properties;
    }
}
