// Stand-in for the IntelliJ Platform: Disposer, a parent/child disposal tree.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps a parent-to-child tree of disposables in static identity maps under one lock, and disposes
 * a subtree child-first, newest child first, throwing the first failure with the others
 * suppressed.
 */
public final class Disposer {
    private static final Object LOCK = new Object();
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new WeakHashMap<>());

    private Disposer() {
    }

    /** Registers child to be disposed with parent; under an already disposed parent it is disposed at once. */
    public static void register(Disposable parent, Disposable child) {
        if (parent == null || child == null) throw new IllegalArgumentException("parent and child must not be null");
        if (parent == child) throw new IllegalArgumentException("cannot register a disposable under itself");
        boolean disposeNow;
        synchronized (LOCK) {
            disposeNow = isDisposedLocked(parent);
            if (!disposeNow) {
                Disposable old = PARENT.remove(child);
                if (old != null) {
                    List<Disposable> siblings = CHILDREN.get(old);
                    if (siblings != null) siblings.remove(child);
                }
                CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
                PARENT.put(child, parent);
            }
        }
        // Here a child registered under an already disposed parent is disposed at once; the
        // platform's register throws instead.
        if (disposeNow) dispose(child);
    }

    /** Disposes the children (last registered first), then the disposable itself; only once. */
    public static void dispose(Disposable disposable) {
        if (disposable == null) return;
        List<Disposable> children;
        synchronized (LOCK) {
            if (isDisposedLocked(disposable)) return;
            DISPOSED.add(disposable);
            List<Disposable> list = CHILDREN.remove(disposable);
            children = list == null ? List.of() : new ArrayList<>(list);
            Disposable parent = PARENT.remove(disposable);
            if (parent != null) {
                List<Disposable> siblings = CHILDREN.get(parent);
                if (siblings != null) siblings.remove(disposable);
            }
        }
        RuntimeException failure = null;
        for (int i = children.size() - 1; i >= 0; i--) {
            try {
                dispose(children.get(i));
            } catch (RuntimeException e) {
                if (failure == null) failure = e; else failure.addSuppressed(e);
            }
        }
        try {
            disposable.dispose();
        } catch (RuntimeException e) {
            if (failure == null) failure = e; else failure.addSuppressed(e);
        }
        if (failure != null) throw failure;
    }

    private static boolean isDisposedLocked(Disposable disposable) {
        for (Disposable d : DISPOSED) {
            if (d == disposable) return true;
        }
        return false;
    }
}
