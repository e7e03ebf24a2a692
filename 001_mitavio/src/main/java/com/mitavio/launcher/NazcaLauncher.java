/*
 * Launcher entry point. On the Swing event thread it builds a NazcaUpdatePanel for the
 * configuration URL and registers itself as the listener that prints each update event. It then
 * shows the panel in a centered 450×250 frame and starts the update.
 */
package com.mitavio.launcher;

import com.mitavio.launcher.ui.NazcaUpdatePanel;
import com.mitavio.launcher.ui.UpdateListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.update4j.UpdateResult;

/**
 * Starts the launcher: opens the update window for the configuration URL given
 * as the first argument and reports the update events on the console.
 */
public class NazcaLauncher implements UpdateListener {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            NazcaUpdatePanel panel = new NazcaUpdatePanel();
            // A URL argument is required: with none, args[0] throws ArrayIndexOutOfBoundsException
            // on the event thread and no window appears.
            panel.setUpdateUrl(args[0]);
            panel.addUpdateListener(new NazcaLauncher());

            JFrame frame = new JFrame("Nazca");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.setSize(450, 250);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // Called after addUpdateListener, so this listener also receives the start event that
            // the update fires.
            panel.startUpdateProcess();
        });
    }

    @Override
    public void onDeploySuccess(UpdateResult result) {
        System.out.println("deploy success");
    }

    @Override
    public void onStartUpdateProgress() {
        System.out.println("start update");
    }

    @Override
    public void onDeployFailed(UpdateResult result, String message) {
        System.out.println("deploy failed:" + message);
    }
}
