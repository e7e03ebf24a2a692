/*
 * Callbacks reporting an update's start, success and failure; the failure result may be null.
 */
package com.mitavio.launcher.ui;

import org.update4j.UpdateResult;

public interface UpdateListener {

    void onDeploySuccess(UpdateResult result);

    void onStartUpdateProgress();

    void onDeployFailed(UpdateResult result, String message);

}
