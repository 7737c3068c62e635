/*
 * Listener told when config data updates, or fails with an integer reason.
 */
package com.evveza.roadmaster.model;

import java.util.EventListener;

public interface IConfigFeedEventListener extends EventListener {
    void onConfigFeedDataUpdated();
    void onConfigFeedDataUpdateFailed(int reason);
}
