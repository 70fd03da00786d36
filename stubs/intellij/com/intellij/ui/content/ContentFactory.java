// Stand-in for the IntelliJ Platform: ContentFactory making plain Content holders.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface ContentFactory {
    static ContentFactory getInstance() {
        // Ignores isLockable, which the IntelliJ Platform keeps as the content's pinnable flag.
        return (component, displayName, isLockable) -> new Content() {
            @Override
            public JComponent getComponent() {
                return component;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public String toString() {
                return "Content(" + displayName + ")";
            }
        };
    }

    Content createContent(JComponent component, String displayName, boolean isLockable);
}
