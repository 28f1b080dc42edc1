// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.project.DumbAware, the marker of
// parts that may run while the IDE indexes.
package com.intellij.openapi.project;

public interface DumbAware {
}
