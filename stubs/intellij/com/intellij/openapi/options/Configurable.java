// Stand-in for the IntelliJ Platform: Configurable, a settings page.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    @Nullable JComponent createComponent();

    boolean isModified();

    void apply();

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
