// Stand-in for the IntelliJ Platform: TestDialog, the tests' answer to Messages dialogs.
package com.intellij.openapi.ui;

@FunctionalInterface
public interface TestDialog {
    TestDialog OK = message -> Messages.OK;
    TestDialog YES = message -> Messages.YES;
    TestDialog NO = message -> Messages.NO;

    /** The button index the dialog with this message answers. */
    int show(String message);
}
