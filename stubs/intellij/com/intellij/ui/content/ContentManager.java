// Stand-in for the IntelliJ Platform: ContentManager of a tool window, implemented by the host program.
package com.intellij.ui.content;

public interface ContentManager {
    void addContent(Content content);

    Content[] getContents();
}
