// Stand-in for the IntelliJ Platform: DynamicBundle reading a ResourceBundle and formatting with MessageFormat.
package com.intellij;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class DynamicBundle {
    private final String pathToBundle;
    private volatile ResourceBundle bundle;

    protected DynamicBundle(String pathToBundle) {
        this.pathToBundle = pathToBundle;
    }

    /** The text for key, formatted with MessageFormat only when params are given; "!key!" when the key is missing. */
    public String getMessage(String key, Object... params) {
        String text;
        try {
            text = bundle().getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
        if (params == null || params.length == 0) return text;
        return new MessageFormat(text, Locale.getDefault()).format(params);
    }

    private ResourceBundle bundle() {
        ResourceBundle b = bundle;
        if (b == null) {
            // JVM default locale; the platform uses the IDE's chosen language.
            b = ResourceBundle.getBundle(pathToBundle, Locale.getDefault(), getClass().getClassLoader());
            bundle = b;
        }
        return b;
    }
}
