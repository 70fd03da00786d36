// Stand-in for the IntelliJ Platform: ToolWindow, implemented by the host program.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

public interface ToolWindow {
    ContentManager getContentManager();
}
