// Stand-in for the IntelliJ Platform: Disposable, a thing released through Disposer.
package com.intellij.openapi;

@FunctionalInterface
public interface Disposable {
    void dispose();
}
