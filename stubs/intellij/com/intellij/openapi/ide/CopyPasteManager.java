// Stand-in for the IntelliJ Platform: CopyPasteManager putting contents on the system clipboard.
package com.intellij.openapi.ide;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;

public final class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    private CopyPasteManager() {
    }

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    public void setContents(Transferable content) {
        try {
            // Only the system clipboard is set; IntelliJ also adds the content to its own
            // clipboard history.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
        } catch (HeadlessException | IllegalStateException e) {
            System.err.println("CopyPasteManager: clipboard unavailable (" + e + ")");
        }
    }
}
