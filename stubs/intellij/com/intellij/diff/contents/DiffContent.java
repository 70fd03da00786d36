// Stand-in for the IntelliJ Platform: DiffContent, one side of a diff.
package com.intellij.diff.contents;

public interface DiffContent {
}
