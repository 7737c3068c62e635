/*
 * Listener told when map data updates, or fails with an integer reason.
 */
package com.evveza.roadmaster.model;

import java.util.EventListener;

public interface IMapFeedEventListener extends EventListener {
    void onMapFeedDataUpdated();
    void onMapFeedDataUpdateFailed(int reason);
}
