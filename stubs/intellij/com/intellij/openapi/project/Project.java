// Stand-in for the IntelliJ Platform: Project, implemented by the host program.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Condition;

public interface Project extends Disposable {
    boolean isDisposed();

    /** A condition that holds once this project is disposed (for Application.invokeLater). */
    default Condition<?> getDisposed() {
        return ignored -> isDisposed();
    }
}
