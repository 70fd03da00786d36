// Stand-in for the IntelliJ Platform: ProcessCanceledException, thrown when work is cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
    public ProcessCanceledException() {
        super();
    }
}
