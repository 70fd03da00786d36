// Stand-in for the IntelliJ Platform: DiffRequest, what a diff window shows.
package com.intellij.diff.requests;

public abstract class DiffRequest {
    public abstract String getTitle();

    /** Called with true when a diff window starts showing this request and with false when it closes. */
    public void onAssigned(boolean isAssigned) {
    }
}
