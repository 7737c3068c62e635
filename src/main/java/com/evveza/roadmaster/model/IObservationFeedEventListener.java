/*
 * Listener told when observation data updates, or fails with an integer reason.
 */
package com.evveza.roadmaster.model;

import java.util.EventListener;

public interface IObservationFeedEventListener extends EventListener {
    void onObservationDataUpdated();
    void onObservationDataUpdateFailed(int reason);
}
