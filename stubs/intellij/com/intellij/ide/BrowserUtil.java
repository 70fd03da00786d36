// Stand-in for the IntelliJ Platform: BrowserUtil opening addresses through java.awt.Desktop.
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public final class BrowserUtil {
    private BrowserUtil() {
    }

    public static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            System.err.println("BrowserUtil: cannot open " + url + " (" + e + ")");
            return;
        }
        // Without desktop browsing, this stub only prints the address.
        System.err.println("BrowserUtil: open " + url);
    }
}
