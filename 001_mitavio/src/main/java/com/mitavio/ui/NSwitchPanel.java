package com.mitavio.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows one child at a time.
 */
public class NSwitchPanel extends JPanel {

    public NSwitchPanel() {
        super(new BorderLayout());
    }

    /**
     * Shows the component in place of the current one after the delay, on the
     * event thread.
     *
     * @param comp the component to show
     * @param delay the delay of the switch in milliseconds
     */
    public void switchTo(Component comp, int delay) {
        // Each call starts its own one-shot timer. Overlapping calls switch in the order their
        // timers fire, so the last to fire stays shown.
        Timer timer = new Timer(delay, e -> {
            removeAll();
            add(comp, BorderLayout.CENTER);
            // revalidate lays out the new child, and repaint clears the removed one.
            revalidate();
            repaint();
        });
        timer.setRepeats(false);
        timer.start();
    }
}
