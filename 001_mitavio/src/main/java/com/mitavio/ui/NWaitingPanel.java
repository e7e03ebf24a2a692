/*
 * Waiting view with a prompt label, an indeterminate progress bar and a hidden seconds counter,
 * stacked vertically and centered by glue above and below. A Swing timer started in the
 * constructor advances the counter every second, whether or not it is shown. Each setter wraps its
 * change in invokeLater, so components are only changed on the event thread.
 */
package com.mitavio.ui;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A waiting view: a prompt, a progress bar and the seconds waited so far. Its
 * setters may be called from any thread.
 */
public class NWaitingPanel extends JPanel {

    private final JLabel prompt = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel timeCount = new JLabel("0 s");
    /**
     * Changed only on the event thread, by the timer's action and by the task that resetTimeCount
     * posts, so it needs no locking.
     */
    private int seconds = 0;

    public NWaitingPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        progressBar.setIndeterminate(true);
        progressBar.setAlignmentX(LEFT_ALIGNMENT);
        timeCount.setVisible(false);
        add(Box.createVerticalGlue());
        add(prompt);
        add(progressBar);
        add(timeCount);
        add(Box.createVerticalGlue());
        // The timer is not kept in a field, so it fires for as long as it runs and counts from
        // construction; callers use resetTimeCount to count a new wait from zero.
        new Timer(1000, e -> timeCount.setText(++seconds + " s")).start();
    }

    public void setPrompt(String text) {
        SwingUtilities.invokeLater(() -> prompt.setText(text));
    }

    public void setShowTimeCount(boolean show) {
        SwingUtilities.invokeLater(() -> timeCount.setVisible(show));
    }

    public void setIndeterminate(boolean indeterminate) {
        SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(indeterminate));
    }

    /**
     * Clears the count from now on: the next tick shows "1 s", not the total since the panel was
     * built.
     */
    public void resetTimeCount() {
        SwingUtilities.invokeLater(() -> {
            seconds = 0;
            timeCount.setText("0 s");
        });
    }
}
