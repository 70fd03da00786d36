// Stand-in for the IntelliJ Platform: PersistentStateComponent, a service whose state is saved as JSON.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
