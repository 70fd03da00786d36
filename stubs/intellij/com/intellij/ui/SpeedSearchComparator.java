// Stand-in for the IntelliJ Platform: SpeedSearchComparator deciding whether typed text matches an item's text.
package com.intellij.ui;

import java.util.Locale;

public class SpeedSearchComparator {
    private final boolean shouldMatchFromTheBeginning;

    /** shouldMatchFromTheBeginning: the text must start with the typed text (else it may contain it anywhere). */
    public SpeedSearchComparator(boolean shouldMatchFromTheBeginning, boolean shouldMatchCamel) {
        this.shouldMatchFromTheBeginning = shouldMatchFromTheBeginning;
    }

    /** Case-insensitive prefix or substring match. */
    boolean matches(String pattern, String text) {
        if (pattern == null || text == null) return false;
        String p = pattern.toLowerCase(Locale.ROOT);
        String t = text.toLowerCase(Locale.ROOT);
        return shouldMatchFromTheBeginning ? t.startsWith(p) : t.contains(p);
    }
}
