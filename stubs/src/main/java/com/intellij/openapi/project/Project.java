// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.project.Project, an open project.
package com.intellij.openapi.project;

public interface Project {
}
