// Stand-in for the IntelliJ Platform: TestDialogManager, the test hook that makes Messages answer without a dialog.
package com.intellij.openapi.ui;

public final class TestDialogManager {
    private static volatile TestDialog testDialog;
    private static volatile TestInputDialog testInputDialog;

    private TestDialogManager() {
    }

    /** Sets (null: clears) the answer for message dialogs; returns the previous one. */
    public static synchronized TestDialog setTestDialog(TestDialog dialog) {
        TestDialog previous = testDialog;
        testDialog = dialog;
        return previous;
    }

    /** Sets (null: clears) the answer for input dialogs; returns the previous one. */
    public static synchronized TestInputDialog setTestInputDialog(TestInputDialog dialog) {
        TestInputDialog previous = testInputDialog;
        testInputDialog = dialog;
        return previous;
    }

    static TestDialog testDialog() {
        return testDialog;
    }

    static TestInputDialog testInputDialog() {
        return testInputDialog;
    }
}
