// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.actionSystem.AnActionEvent, the
// context an action runs in.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {

	private final Project project;

	public AnActionEvent(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}
}
