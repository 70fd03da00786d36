// Stand-in for the IntelliJ Platform: TestInputDialog, the tests' answer to Messages input dialogs.
package com.intellij.openapi.ui;

@FunctionalInterface
public interface TestInputDialog {
    /** The text entered for this message, or null for cancel. */
    String show(String message);
}
