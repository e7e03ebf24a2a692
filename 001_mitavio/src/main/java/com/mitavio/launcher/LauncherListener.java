/*
 * Callbacks a launcher uses to report that launching began or that it failed with a message.
 */
package com.mitavio.launcher;

public interface LauncherListener {

    void onStartLauncher();

    void onError(String msg);
}
