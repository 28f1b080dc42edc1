// Stand-in for the IntelliJ Platform API (not the original): com.intellij.openapi.actionSystem.AnAction, an IDE
// action (menu item).
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
	public abstract void actionPerformed(AnActionEvent e);
}
