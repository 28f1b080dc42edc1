/*
 * Shows a bold title, a progress bar and a status line stacked and centred; the MigLayout "wrap"
 * constraint puts each added component on its own row. The bar starts indeterminate, and callers
 * switch it to a determinate bar with resetProgress, then move it through getProgressBar.
 */
package com.quabelix.appletrunner.ui;

import com.quabelix.ui.FontUtils;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * Show a progress bar with title and comment.
 *
 */
public final class ProgressPanel extends JPanel {

    private JProgressBar progressBar;
    private JLabel titleLabel;
    private JLabel statusLabel;

    public ProgressPanel() {
        super();
        progressBar = new JProgressBar();
        titleLabel = new JLabel();
        statusLabel = new JLabel();

        progressBar.setIndeterminate(true);

        setLayout(new MigLayout("center, wrap")); //NOI18N
        FontUtils.makeBold(titleLabel);
        add(titleLabel);
        add(progressBar);
        add(statusLabel);
    }

    public final void setTitle(String title) {
        titleLabel.setText(title);
    }

    public final void setStatus(String status) {
        statusLabel.setText(status);
    }

    /**
     * Leaves the bar's maximum untouched, so callers must set the range themselves through
     * getProgressBar.
     */
    public final void resetProgress(String status) {
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        statusLabel.setText(status);
    }

    public final JProgressBar getProgressBar() {
        return progressBar;
    }

}
