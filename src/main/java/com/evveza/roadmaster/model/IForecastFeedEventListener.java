/*
 * Listener told when forecast data updates, or fails with an integer reason.
 */
package com.evveza.roadmaster.model;

import java.util.EventListener;

public interface IForecastFeedEventListener extends EventListener {
    void onForecastDataUpdated();
    void onForecastDataUpdateFailed(int reason);
}
